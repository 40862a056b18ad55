/*
 * Shows a fixed user agreement as plain text on a single screen. onCreate inflates the layout,
 * asks loadUserAgreement for the text and writes it into one text view. The wording is built into
 * the code rather than read from resources or the network, so changing it means editing the string
 * literal and rebuilding. No state is kept between calls, and no click listeners are set here.
 */
package com.example.dstapp.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.dstapp.R;

public class AgreementCheckActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first so the activity's window and theme are ready before
        // a layout is attached.
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById runs; otherwise the lookup returns null and
        // setText throws a NullPointerException.
        setContentView(R.layout.activity_agreement_check);

        // The layout must contain a TextView with id tv_content, or the later setText call fails.
        TextView tvContent = findViewById(R.id.tv_content);
        // The text is fetched again on every onCreate, for example when a configuration change
        // recreates the activity, so nothing needs saving in savedInstanceState.
        String agreementContent = loadUserAgreement();
        // Each newline in the string becomes a line break in the view, and no markup is
        // interpreted.
        tvContent.setText(agreementContent);
    }

    /**
     * Returns plain text with sections separated by runs of "\n" pieces. A few pieces hold a lone
     * space before the newline, which show as nearly empty lines, and the trailing newlines leave
     * blank space after the last line.
     */
    private String loadUserAgreement() {
        // Every part is a string literal joined with +, so Java folds the whole expression into
        // one compile-time constant and each call returns the same string without joining it at
        // run time.
        return "欢迎使用倒数猫DayStar。\n" +
                "\n" +
                "更新日期：2026年10月23日\n" +
                "生效日期：2026年10月23日\n" +
                "\n" +
                "1.协议说明\n" +
                "\n" +
                "1.1 本《用户协议》（下称“本协议”）由您与示例数码工作室（以下简称“我们”）订立，用于规范您使用倒数猫DayStar（下称“本软件”）全部服务的权利与义务。\n" +
                "1.2 在注册、登录、使用倒数猫DayStar前，请您完整阅读本协议全部内容。您注册账号、登录软件、使用任何功能，即代表您已充分理解并自愿接受本协议所有条款。若您不同意本协议任何条款，请不要注册和使用本软件。\n" +
                "\n" +
                "1.3 未成年人使用本软件，需要法定监护人阅读、同意本协议。未成年人请勿自行购买付费会员，如发生未经监护人许可的充值，监护人可联系客服申请核实处理。\n" +
                "1.4 我们有权根据法律法规更新、产品迭代调整本协议。协议修改后，我们将在APP内显著位置进行公示；涉及用户重大权益变更的，将预留不少于7日的公示期。公示期满后继续使用软件，代表您接受更新后的协议。\n" +
                "\n" +
                "\n" +
                " \n" +
                "2.账号注册与使用\n" +
                "2.1 您注册账号时，提交的信息应当真实有效。您对账号下所有操作承担全部责任。\n" +
                "\n" +
                "2.2 账号仅限本人使用，禁止出租、出借、转让、售卖账号。一旦发现账号共享、买卖，我们有权直接冻结账号、终止会员权益，不退还任何费用。\n" +
                "2.3 请妥善保管账号登录信息。因密码泄露、主动分享账号造成的损失，全部由您自行承担，我方不承担责任。\n" +
                "\n" +
                "2.4 一个用户仅可注册合理数量账号，批量注册、恶意注册账号，我们有权直接封禁。\n" +
                "3.软件服务内容\n" +
                "\n" +
                "3.1 倒数猫DayStar是一款倒计时工具APP，提供倒计时记录、桌面小组件、投屏、界面美化等基础功能；会员增值服务另行遵守《会员服务协议》。\n" +
                "3.2 我们会持续迭代产品，可新增、调整、下线部分功能。\n" +
                "3.3 为保障系统稳定，我们会不定期开展服务器维护、系统升级，期间可能出现短暂服务中断，我们会尽量减少对用户的影响，该情况不做补偿。\n" +
                "\n" +
                "3.4 平台上线的邀请、任务类活动均为自愿参与性质，平台可根据实际运营情况调整、下线相关活动；活动奖励判定、参与条件均以APP内活动页面载明规则为准，第三方社交平台仅作为活动预告，不作为活动执行依据。\n" +
                "3.5 我们授予您一项有限、非独占、不可转让、可撤销的个人非商业许可，仅供您个人下载、安装、使用本软件服务。\n" +
                "\n" +
                "4.用户行为规范\n" +
                "\n" +
                "4.1 您使用本软件必须遵守中华人民共和国法律法规，不得利用本软件制作、存储、传播违法、暴力、色情、侵权、骚扰等违规内容。\n" +
                "\n" +
                "4.2 禁止使用外挂、脚本、逆向工程、抓包等手段攻击本软件、绕过付费机制、窃取软件资源。一旦发现，我们有权直接封禁账号，保留追究法律责任的权利。\n" +
                "\n" +
                "4.3 您在APP内录入、上传的所有内容，由您本人承担全部法律责任；如内容侵犯第三方权益，由您自行负责。\n" +
                "\n" +
                "5.知识产权\n" +
                "\n" +
                "5.1 倒数猫DayStar的软件代码、LOGO、图标、美术素材、界面设计、文案等全部知识产权，归属示例数码工作室。未经书面许可，任何人不得复制、修改、二次分发、商用。\n" +
                "\n" +
                "5.2 您在APP内自行录入的倒计时文字、图片等原创内容，知识产权归您本人所有，但您授予我们在提供服务必需范围内存储、展示该内容的使用权。\n" +
                "\n" +
                "6.服务的暂停、终止\n" +
                "\n" +
                "6.1 您可以随时注销账号，注销账号路径：倒数猫DayStar APP →【我的】→设置→账号注销。注销账号后，您的个人数据、倒计时记录将按《隐私政策》处理。\n" +
                "\n" +
                "6.2 您存在违规行为的，我们可直接限制功能、封禁账号，终止服务。\n" +
                "\n" +
                "6.3 如因政策要求、业务调整，我们需要停止本软件整体运营，会提前在APP内发布公告。\n" +
                "\n" +
                "6.4 不可抗力（自然灾害、政策调整等）造成服务中断，我们不承担赔偿责任。\n" +
                "\n" +
                "7.免责声明\n" +
                "\n" +
                "7.1 本软件仅作为倒计时工具提供服务，您录入的计划、提醒事项仅为辅助记录，我们不对您的人生计划、事件结果承担任何责任。\n" +
                "\n" +
                "7.2 因您自身设备故障、网络异常造成数据丢失，我们仅在合理范围内协助恢复，不承担赔偿责任。\n" +
                "\n" +
                "7.3 若本软件提供跳转至外部第三方链接、第三方服务入口，第三方服务由该第三方独立负责，我们不对第三方服务内容、安全性做任何担保。\n" +
                "\n" +
                "8.争议解决\n" +
                "\n" +
                "8.1 本协议适用中华人民共和国法律。任一条款被认定无效，不影响其余条款效力。\n" +
                "\n" +
                "8.2 双方产生纠纷优先友好协商；协商不成，任何一方可向示例数码工作室住所地有管辖权的人民法院提起诉讼。\n" +
                "\n" +
                "9.联系方式\n" +
                "\n" +
                "客服电话：13000000000\n" +
                "客服邮箱：support@mail.example\n" +
                "\n" +
                " \n" +
                "示例数码工作室 Copyright © 2026 倒数猫DayStar 保留所有权利\n" +
                "\n" +
                "\n" +
                "\n";
    }
}
