/*
 * Shows the privacy policy as one fixed block of text: onCreate sets the layout, turns on the
 * action bar's up arrow and puts the string built by loadPrivacyPolicy into the content view.
 * Tapping the up arrow reaches onSupportNavigateUp, which closes the screen and returns to the
 * screen that opened it, such as the agreement screen.
 */
package com.example.dstapp.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.example.dstapp.R.layout.activity_privacy_policy);

        // 显示返回按钮
        if (getSupportActionBar() != null) {
            // Skipped when the theme has no action bar, so getSupportActionBar may return null;
            // then there is neither up arrow nor title, and the screen closes only by Back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("隐私政策");
        }

        // The layout must hold a TextView with this id; if it is absent, findViewById returns null
        // and the setText call below throws.
        TextView tvContent = findViewById(com.example.dstapp.R.id.tv_content);
        tvContent.setText(loadPrivacyPolicy());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity is all the up arrow does; returning true tells the framework the
        // navigation was handled.
        finish();
        return true;
    }

    private String loadPrivacyPolicy() {
        // Builds the policy from string literals only, with no file, resource or network read, so
        // changing the wording means editing this method. Headings are numbered 1 to 8 with
        // sub-items like 1.1, and blank lines come from doubled newlines.
        return "隐私政策\n\n" +
                "倒数猫DayStarApp（以下简称'本应用'）尊重并保护所有使用服务用户的个人隐私权。\n\n" +
                "更新日期：2026年10月23日\n" +
                "生效日期：2026年10月23日\n" +
                "本隐私政策向您说明：示例数码工作室（下称“我们”）如何收集、存储、使用、保护您在使用倒数猫DayStar（下称“本APP”）过程中的个人信息。\n" +
                "使用本APP，即代表您阅读并同意本隐私政策。\n\n" +
                "1.我们收集哪些信息\n" +
                "1.1 账号相关信息\n\n" +
                "注册登录时，您主动提供的手机号、账号昵称，用于账号登录、身份核验。\n" +
                "1.2 您主动录入的内容\n\n" +
                "您在APP内手动录入的倒计时文字、上传图片，仅用于在您设备/云端展示您的倒计时，不会未经许可对外分享。\n" +
                "1.3 设备与日志信息\n\n" +
                "为保障APP稳定运行，我们会收集设备型号、系统版本、APP版本、网络类型、崩溃日志。用于排查BUG、产品优化，仅做统计使用，不会用来定位识别特定自然人。\n\n" +
                "1.4 支付信息\n\n" +
                "您在APP内购买会员，支付由微信/支付宝渠道处理。我们不会收集您银行卡、支付密码信息，仅获取支付订单编号用于会员权益发放。\n" +
                "1.5 第三方SDK说明\n\n" +
                "本APP集成以下第三方SDK：\n" +
                "①微信支付SDK：用于APP内付费，收集订单相关信息；\n" +
                "②支付宝SDK：用于APP内付费，收集订单相关信息；\n\n" +
                "③崩溃统计SDK：用于捕获APP崩溃日志，收集设备型号、系统版本，不收集身份信息。\n" +
                "后续若新增第三方SDK，我们会及时更新本隐私政策。\n\n" +
                "我们不会主动收集：通讯录、短信、位置、麦克风；相册权限：仅用户主动上传图片的时候才申请，拒绝相册权限仅无法上传图片，不影响APP基础倒计时功能正常使用。\n\n" +
                "2.如何使用收集到的信息\n\n" +
                "2.1 提供、维护本APP倒计时、小组件、投屏、会员等基础服务；\n\n" +
                "2.2 产品优化、故障排查、安全风控；\n\n" +
                "2.3 向您推送服务通知、会员到期提醒（仅在您允许推送前提下）；\n\n" +
                "2.4 客服对接，处理您的咨询、退款、投诉。\n\n" +
                "3.信息共享、转让、公开披露\n\n" +
                "3.1 未经您的明确同意，我们不会向第三方出售、共享您的个人信息。\n\n" +
                "3.2 仅在以下情况可以共享：法律法规要求、司法机关依法调取；委托服务商（服务器、支付服务商）协助提供服务，服务商必须遵守隐私保护义务。\n\n" +
                "3.3 业务合并、收购等场景，如发生信息转移，会提前告知用户。\n\n" +
                "4.信息存储与保护\n\n" +
                "4.1 您的个人信息存储于国内服务器，不会跨境传输。\n\n" +
                "4.2 我们采用行业通用加密技术保护数据，降低信息泄露风险；但互联网无法做到绝对安全。\n\n" +
                "4.3 账号注销路径：倒数猫DayStar APP →【我的】→设置→账号注销。账号注销后，我们会按法律要求清理您的个人数据。\n\n" +
                "5.您的权利\n\n" +
                "5.1 查询/更正：您可以在APP内查看、修改个人资料。\n\n" +
                "5.2 删除与注销：您可以申请注销账号。提交注销申请后，我们将在15个工作日内完成账号注销以及对应个人信息删除/匿名化处理（法律另有规定除外），注销后清除您的个人信息。\n\n" +
                "5.3 撤回授权：您可以在手机系统设置关闭相册、通知等权限。关闭权限后部分功能可能无法使用。\n\n" +
                "5.4 如您想查询、删除个人信息，可以通过客服联系方式联系我们。\n\n \n" +
                "6.未成年人信息保护\n\n" +
                "我们非常重视未成年人隐私。如果您是未满18周岁的未成年人，请在监护人陪同下使用本APP。如监护人发现未成年人未经许可提交个人信息，可以联系我们删除相关信息。\n\n" +
                "7.政策更新\n\n" +
                "我们可能更新本隐私政策，政策发生重大变更时，我们会在APP内显著位置公示，并预留不少于7日的公示期。公示期满后，您继续使用APP视为接受更新版本。\n\n" +
                "8.联系我们\n\n \n" +
                "如有隐私相关疑问，可联系：\n" +
                "客服电话：400-000-0000\n" +
                "客服邮箱：support@mail.example\n\n \n" +
                "示例数码工作室 Copyright © 2026 倒数猫DayStar 保留所有权利\n\n" +
                "如您对本隐私政策有任何疑问，可通过应用内反馈渠道联系我们。";
    }
}
