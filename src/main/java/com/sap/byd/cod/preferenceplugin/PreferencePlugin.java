/*
 * Gives the web layer of a Cordova app a small persistent string key-value store and a fixed
 * bilingual legal text. Each call arrives through execute with an action name and a JSON argument
 * list whose first element is the key. The method opens one private SharedPreferences file under a
 * fixed name, then reads, writes, removes or tests that key and answers through the
 * CallbackContext. Because every call and every action opens the same file, a value written by one
 * call is seen by later calls and survives app restarts. The text action ignores storage, but like
 * the others it runs only when a non-empty key is supplied.
 */
package com.sap.byd.cod.preferenceplugin;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Cordova plugin whose only instance state is the legal text field. All stored values live in the
 * preferences file, not in this object, so nothing here has to be kept in step between calls.
 * Cordova creates the instance and assigns the inherited cordova field before any call to execute,
 * and getContext depends on that field.
 */
public class PreferencePlugin extends CordovaPlugin {

	/**
	 * Bilingual legal text returned unchanged by the gettext action. It alternates English
	 * paragraphs with their Chinese versions, and in its appendix tables tab characters separate
	 * the cells and newlines separate the rows. The whole literal passes through String.format as
	 * the format string with no arguments. Any percent sign added to the text must therefore be
	 * written as two percent signs, or building the field throws and the plugin instance cannot be
	 * created. The string is built once per plugin instance, when the instance is constructed, and
	 * is never modified afterwards.
	 */
	String privacy_statement = String.format(
		"Privacy Statement – 【C4C】\n" +
		"隐私政策 — 【C4C】\n" +
		"Last updated: [March 2024 ]\n" +
		"更新日期：[ 2024 年 3 月]\n\n" +
		"Note: The 【C4C】is not a stand-alone application, but an interface to provide you an access to log into the backend Cloud Service through your mobile device as long as you remain a user authorized by your Company to access the backend Cloud Service. Thus, Acme as data controller will normally only collect your Personal Information (e.g., username ID and related password information) for user authentication purposes in the Mobile App to enable your access to the backend Cloud Service through your mobile device. This Privacy Statement will neither cover the personal information collected or processed by the backend Cloud Service nor cover the personal information processed by Acme as data processor on behalf of data controller.\n" +
		"注意：【C4C】不是一独立的移动应用软件而是一仅提供界面功能的软件以便您通过您的移动设备有入口登录其后端的云服务（只要您始终是您公司授权可登录后端云服务的客户）。所以，Acme通常仅收集您的个人信息(比如用户名ID或密码等) 用于在本软件的用户认证以便您从本应用连通后端云服务。本隐私政策既不涵盖您后端云服务所收集或处理的个人信息也不涵盖Acme作为数据处理方为数据控制方所处理的个人信息。\n" +
		"This Privacy Statement applies to the [ Acme Cloud for Customer Mobile App ] (“[C4C]”) published and operated by Acme Software Limited (an Acme subsidiary company formed under the laws of the People’s Republic of China, with offices at Unit 1, 1F, Example Tower, No. 1 Example Road, Example District, Example City, China) (“Acme”) for the People’s Republic of China (“China”) market. \n" +
		"本隐私政策适用于【Acme Cloud for Customer Mobile App 】（以下简称“【C4C】”），由【艾可美软件公司】（一家按照中华人民共和国法律成立的Acme子公司，注册地址为示例市示例路1号示例大厦1楼，000000，以下简称“Acme”）面向中华人民共和国（简称“中国”）市场发布和运营。\n" +
		"This Privacy Statement describes how Acme processes the personal information you provide to Acme and the information that Acme collects or generates in the course of operating the [C4C]. “Personal Information” refers to any information relating to an identified or identifiable natural personal, recorded electronically or in other manners, excluding anonymized information.  \n" +
		"本隐私政策将向您说明Acme在运营【C4C】的过程中，如何处理您提供给Acme以及Acme收集和产生的您的个人信息。“个人信息”指的是以电子或者其他方式记录的、与已识别或者可识别的自然人有关的各种信息，但不包括匿名化处理后的信息。 \n" +
		"Your employer, client company, business, institution or other providing entity (“your Company”) may have subscribed to [Acme Cloud for Customer] (“[Cloud Service]”) provided by [Example Cloud Operator Inc.] (“Service Provider”).  The [C4C] is used to provide you with a channel to log in and use the [Cloud Service] and allow you to access and use the [Cloud Service] through your mobile device as long as you remain a user authorized by your Company to access the [Cloud Service]. The [C4C] will not collect and process your Personal Information generated during your use of the [Cloud Service].  Regarding how your Personal Information will be collected and processed during your use of the [Cloud Service], please carefully read the End User License Agreement (“EULA”) (http://www.cloudoperator.example/eula.html)and privacy statement of the [Cloud Service] (https://www.acmecloud.example/legal/privacy.html). The use of the [Cloud Service] will not be subject to the Privacy Statement. \n" +
		"您的雇主、客户公司、业务部门、机构或其他提供实体（简称“贵公司”）可能订阅了【请填入APP链接的服务/产品名称】（简称“【云服务】”），该服务由【示例云运营公司】（简称“服务提供商”）提供。本【C4C】是用于向您提供登录和使用【云服务】的通道，只要您是被贵公司授权访问【云服务】的用户，您就可以通过您的移动设备访问【云服务】。【C4C】不会收集和处理您在使用【云服务】过程中产生的个人信息。关于您在使用【云服务】的过程中，您的个人信息如何被收集和处理，请仔细阅读【云服务】自己的用户条款及隐私政策，或联系贵公司获取更多信息。使用【云服务】不受本隐私政策的约束。\n" +
		"This Privacy Statement will help you understand the following:   \n" +
		"本隐私政策将帮助您了解以下内容：   \n" +
		"I.	How does Acme collect and use your Personal Information?\n" +
		"Acme如何收集和使用您的个人信息\n" +
		"II.	How does Acme use Cookie or other third-party similar tracking technologies?\n" +
		"Acme如何使用 Cookie或其他第三方追踪技术\n" +
		"III.	Processing based on the legal bases other than “consent”\n" +
		"基于除“同意”以外其他合法依据的处理\n" +
		"IV.	Why and how does Acme process your Sensitive Personal Information?\n" +
		"Acme为何以及如何处理您的敏感个人信息\n" +
		"V.	How does Acme share, transfer or disclose publicly your Personal Information?\n" +
		"Acme如何共享、转让、公开披露您的个人信息\n" +
		"VI.	How does Acme protect your Personal Information?\n" +
		"Acme如何保护您的个人信息\n" +
		"VII.	How can you exercise your Personal Information protection rights?\n" +
		"您如何执行您的个人信息保护权利\n" +
		"VIII.	Processing Personal Information of children.\n" +
		"儿童个人信息的处理\n" +
		"IX.	Where is your Personal Information stored and how is it transferred cross-border?\n" +
		"您的个人信息储存在哪里以及如何在全球范围内转移\n" +
		"X.	How long does Acme store your Personal Information?\n" +
		"Acme会保留您的个人信息多长时间\n" +
		"XI.	How is this Privacy Statement updated?\n" +
		"本隐私政策如何更新\n" +
		"XII.	How may you contact Acme?\n" +
		"如何联系Acme \n\n" +
		"I. HOW DOES Acme COLLECT AND PROCESS YOUR PERSONAL INFORMATION?  \n" +
		"Acme如何收集和处理您的个人信息  \n" +
		"The [C4C] may collect and process your Personal Information for the following purposes: \n" +
		"【C4C】会出于以下目的，收集和处理您的个人信息：\n" +
		"1.    Authentication. When you log in on C4C, C4C collects your unique device identifier, username ID and related password information for user authentication purposes before permitting you to access C4C services. If you do not provide such information, C4C cannot authenticate you and without authentication you cannot access C4C services.\n" +
		"身份验证。当您登录C4C时，C4C会收集您的设备唯一标识符、用户名和相关密码信息，用于用户身份验证，然后再允许您访问C4C服务。如果您不提供此类信息，C4C就无法对您进行身份验证。不经过验证，您将无法访问C4C服务。\n" +
		"2.    Calendar. To use C4C features related to your calendar information (for instance, to merge your activities for the day on C4C with your calendar information), you have to grant C4C access to your calendar on the mobile device. You can choose not to grant C4C access to your calendar, in which case you will not be able to use C4C features related to calendar information, but this does not affect your normal use of the other C4C features. In addition, you can withdraw your consent at any time by turning off C4C’s access to your calendar in the settings of your mobile device.\n" +
		"日历。要使用与日历信息有关的C4C功能（例如，将C4C记录的日历活动信息与您的日历信息合并），您需要允许C4C访问移动设备上的日历。您可以选择不允许C4C访问您的日历。在这种情况下，您将无法使用与日历信息相关的C4C功能，但这不会影响您正常使用其他C4C功能。此外，您随时可以通过在移动设备的设置中关闭C4C对日历的访问来撤回同意。\n" +
		"3.    Geo-location. To use C4C features related to your geo-location on C4C (for instance, to verify your visit to a physical store), you have to grant C4C access to the geo-location of your mobile device. Geo-location information may be regarded as sensitive personal information. You can choose not to grant C4C access to your geo-location information, in which case you will not be able to use C4C features related to geo-location, but this does not affect your normal use of the other C4C features. In addition, you can withdraw your consent at any time by turning off C4C’s access to your geo-location in the settings of your mobile device.\n" +
		"地理位置。要在C4C中使用与地理位置相关的C4C功能（例如，验证到访实体店），您需要允许C4C访问移动设备的地理位置。地理位置信息被认为是个人敏感信息。您可以选择不允许C4C访问您的地理位置信息。在这种情况下，您将无法使用与地理位置相关的C4C功能，但这不会影响您正常使用其他C4C功能。此外，您随时可以通过在移动设备的设置中关闭C4C对地理位置的访问来撤回同意。\n" +
		"4. Camera.  To upload the attachments to the C4C backend cloud services, the camera may be used to take photograph for these attachments. If C4C has no access to the camera, you cannot upload your scanned images.\n" +
		"相机。为了能上传附件到C4C后端云服务，相机将用于为附件拍照片。 如果C4C不能通向手机里的相机功能，您将不能上传您扫描的图片。\n" +
		"5. Photos and Media (Access to READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE). When you upload images captured from your device or attachments stored in your device to C4C backend cloud services, you have to grant access to READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions. This access is also required when you try to download images or attachments from the C4C backend cloud services to your device. Additionally while using the C4C when something goes wrong then they are logged in the device storage and hence this access is required to write the logs to the device. You can withdraw this access at any time by turning off C4C’s access to your media and storage in the settings of your mobile device. \n" +
		"5. 照片和媒体 (进入READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE)。当您上传您手机所拍的照片或您手机所储存的附件到C4C后端云服务时，您必须授予本软件权限可进入READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions。当您尝试从C4C后端云服务下载照片或附件到您的手机时，您也需要授予本软件权限可进入您储存在本手机里的照片与媒体。此外，在使用C4C出现问题时，它们将被记录在手机设备存储中，因此本软件需要此访问权限才能将日志写入手机设备。您可以随时通过在手机设备的设置中关闭C4C对媒体和存储的访问权限来撤销此访问权限。\n" +
		"6. Logs and Android ID. While using the C4C, if anything goes wrong, then the C4C logs the issue to identify the root cause. If you would like Acme’s support regarding the issue, you have the possibility to upload these logs to the C4C backend cloud services and Acme may use these logs to analyze the root cause to provide you with solutions. While uploading these logs to the C4C backend cloud services, to uniquely identify the device to which the logs belong to, C4C collects your Android  and associates your logs to it. C4C does not use this Android ID for any purpose other than to uniquely identify the device to which the logs belong to. \n" +
		"6. 日志和安卓ID。使用 C4C 软件时，如果出现任何问题，C4C会记录问题以确定根本原因。如果您希望Acme支持该问题的解决，您可以将这些日志上传到C4C后端云服务，Acme可能会使用这些日志来分析根本原因，从而为您提供解决方案。当将这些日志上传到 C4C 后端云服务时，为了唯一标识日志所属的设备，C4C 会收集您的手机设备安卓 ID 并将您的日志关联到该手机设备。C4C 不会将此手机设备安卓 ID 用于唯一标识日志所属设备以外的任何目的。\n" +
		"7. Notification (Access to ACTION_BOOT_COMPLETED broadcast & No Self-Starting Behavior). The C4C app triggers push notifications to the user’s mobile device for approval tasks or when workflow conditions are met. But if the mobile device is switched off when these notifications are being sent, upon restarting, the app listens to the ACTION_BOOT_COMPLETED broadcast to ensure that these notifications are not lost and notify the user.\n" +
		"通知 (进入ACTION_BOOT_COMPLETED广播 & 无自启动行为)。C4C 软件会触发向用户移动设备发送推送通知，以执行审批任务或满足工作流条件。但是，如果在发送这些通知时移动设备已关闭，则在手机重新启动时，软件将倾听ACTION_BOOT_COMPLETED广播，以确保这些通知不会丢失并及时通知用户。\n" +
		"8. No collection of IMEI, MAC address, Software Installation List, Address book, and SMS. Except for the above Personal Information collected by C4C, C4c does not collect any other personal information, such as IMEI, MAC Address, Software Installation List, Address book and SMS.\n" +
		"不收集IMEI, MAC 地址， 软件下载表格，用户地址和SMS。除了C4C所收集的以上个人信息之外，C4C不收集任何其他个人信息，比如IMEI, MAC 地址， 软件下载表格，用户地址和SMS。\n" +
		"For more detailed description of the types of Personal Information to be collected by Acme, the manner of collection, frequency or timing of collection as well as the impact of refusing to process this type of Personal Information on you, please refer to Appendix I – I. List of Personal Information Collection. \n" +
		"有关更详细的Acme收集的您的个人信息的类型、收集方式、收集频率及时间点，以及拒绝处理该等个人信息对您的影响，请参考附件1 – 个人信息收集清单。\n" +
		"II. HOW DOES Acme USE COOKIE OR OTHER THIRD-PARTY TRACKING TECHNOLOGIES?  \n" +
		"Acme如何使用 COOKIE 或其他第三方追踪技术？\n" +
		"1.	Cookies\n" +
		"To facilitate your access to the App, we will store a small data file call Cookie on your mobile device. The Cookie usually contains an identifier and some numbers and characters. By using the Cookie, the App can temporarily store your Personal Information such as your log in information. We will not use the Cookie for purposes other than those stated in this Privacy Statement. You may, based on your preferences, manage or delete the Cookie. Please refer to AboutCookies.org for more information. You may remove any or all the cookies stored on your mobile device at any time.\n" +
		"为便于您访问APP，我们会在您的移动设备上存储名为 Cookie 的小数据文件。Cookie 通常包含标识符以及一些号码和字符。借助于 Cookie，APP能够临时存储您的个人信息（如登录信息）。我们不会将 Cookie 用于本隐私政策所述目的之外的任何用途。您可根据自己的偏好管理或删除 Cookie。有关详情，请参见 About Cookies.org。您随时可以清除在您的移动设备上保存的任何或所有 Cookie。  \n" +
		"2.	Third-party codes or SDKs\n            第三方代码或SDKs\n" +
		"To provide and optimize products and services, Acme may use third-party software development kits (“SDKs”) in the C4C App. The SDKs may collect your following Personal Information when helping Acme provide comprehensive services to you. Acme will take necessary measures to control the collection and use of your Personal Information by such SDKs to effectively protect your Personal Information. \n" +
		"•	Photos & Camera\n" +
		"照片&相机\n" +
		"The SDK, “ZXing” shall access your camera to enable you to perform Barcode Scanning, after you give us your consent to access your camara. \n" +
		"此SDK, “ZXing”将在您给予我们同意之后通向您手机里的相机功能以便您能进行Barcode扫描。\n" +
		"Please refer to Appendix III. List of SDKs for the identities of third parties, the types of SDKs, the types of Personal Information to be collected by SDKs, the purposes and manners of processing as well as the links to the third parties’ privacy policies, etc.\n" +
		"为了提供及优化产品和服务，Acme可能在【C4C】中使用第三方软件开发工具包（“SDKs”）。SDKs在帮助Acme为您提供全面服务时收集您的个人信息。Acme将采取必要措施控制此类SDK收集和使用您的个人信息，以有效保护您的个人信息。有关第三方的身份、SDKs的类型、SDKs收集的个人信息的类型、处理的目的和方式以及第三方隐私政策的链接等，请参阅附件3 - SDK列表。\n" +
		"III. PROCESSING BASED ON THE LEGAL BASES OTHER THAN “CONSENT”\n                   基于除“同意”以外其他合法依据的处理\n" +
		"Acme is allowed by applicable laws to process your Personal Information based on several legal bases. You acknowledge that Acme could process your Personal Information based on one of the following legal bases without the need to obtain consent from you:\n" +
		"根据适用的法律，Acme可以基于几种合法依据处理您的个人信息。您承认Acme可以基于以下合法依据处理您的个人信息而无需获得您的同意：\n" +
		"•	the processing is necessary for entering into or performing a contract to which you are a party； \n" +
		"处理是为了签订或履行您作为一方的合同所必须；\n" +
		"•	compliance with legal duties and obligations to which Acme is subject;\n" +
		"为履行Acme的法定职责或者法定义务所必需； \n" +
		"•	in response to public health incidents or to protect the vital interests of natural persons; \n" +
		"为应对突发公共卫生事件，或者紧急情况下为保护自然人的生命健康和财产安全所必需；\n" +
		"•	for news reporting and media supervision for purpose of protecting public interest and within a reasonable scope;\n" +
		"为公共利益实施新闻报道、舆论监督等行为，在合理的范围内处理个人信息；\n" +
		"•	the processing within a reasonable scope of Personal Information publicized by you to otherwise lawfully made public；or\n" +
		"在合理的范围内处理您自行公开或者其他已经合法公开的个人信息；或者\n" +
		"•	other situations provided by applicable laws and regulations.\n" +
		"法律、行政法规规定的其他情形。\n" +
		"IV. WHY AND HOW Acme PROCESSES YOUR SENSITIVE PERSONAL INFORMATION?\n" +
		"Acme为何以及如何处理您的敏感个人信息\n" +
		"Sensitive Personal Information means any Personal Information that once leaked or illegally used, is likely to cause harm to the personal dignity of the relevant natural person or potentially endangers the physical and property safety of the individual, including biometric data, religious belief, special identity, medical/health data, financial account information and location tracking data, etc., and Personal Information of minors under the age of 14.\n" +
		"敏感个人信息是指一旦泄露或者非法使用，容易导致自然人的人格尊严受到侵害或者人身、财产安全受到危害的个人信息，包括生物识别、宗教信仰、特定身份、医疗健康、金融账户、行踪轨迹等信息，以及不满十四周岁未成年人的个人信息。\n" +
		"Sensitive Personal Information is subject to additional protections or restrictions by applicable laws and regulations. Acme will only process your Sensitive Personal Information allowed by and comply with the relevant applicable laws and regulations. \n" +
		"敏感个人信息将受到适用法律法规的额外保护或限制。Acme只会在法律允许且遵守相关法律法规的情况下，处理您的敏感个人信息。\n" +
		"For the following specific purposes, we need to process your Sensitive Personal Information, otherwise, these purposes will not be achieved and may affect the rights and interests of yourself or other individuals:\n" +
		"为以下特定目的，我们需要处理您的敏感个人信息，否则这些目的将无法实现，并可能影响您本人或其他人的权益：\n" +
		"V. HOW DOES Acme PROVIDE YOUR PERSONAL INFORMATION TO THIRD PARTIES AND DISCLOSE PUBLICLY YOUR PERSONAL INFORMATION?  \n" +
		"Acme如何向第三方提供您的个人信息以及公开披露您的个人信息  \n" +
		"(1) Providing your Personal Information to Third Parties \n" +
		"向第三方提供您的个人信息\n" +
		"Your Personal Information will be passed on to the following categories of third parties to process you Personal Information:\n" +
		"您的个人信息将会被提供给以下第三方处理：\n" +
		"•	 Companies within the Acme Group;\n                   Acme集团内的公司；\n" +
		"•	Third party service providers, for example, [for the fulfillment and provisioning of services from Acme]。\n                    第三方服务提供方，【例如，为了履行和提供Acme的服务】\n" +
		"Acme may engage service providers (“Entrusted Parties”) to process your Personal Information on behalf of Acme. For example, [IT and communication service providers, cloud service providers, law firms, accountants, auditors, consultants] These Entrusted Parties are obligated to keep your Personal Information confidential and may only use your Personal Information for the purposes described in this Privacy Statement. Acme will require the Entrusted Parties to strictly abide by our measures and requirements on Personal Information and privacy protection, including but not limited to processing Personal Information according to the relevant agreement between the Entrusted Party and Acme.\n" +
		"Acme可能会聘请服务提供商（“受托方”）代表Acme处理您的个人信息。例如，[IT和通信服务提供商、云服务提供商、律师事务所、会计师、审计师、顾问]。这些受托方有义务对您的个人信息保密，并且只能将您的个人信息用于本隐私政策中所述的目的。Acme将要求受托方严格遵守Acme关于个人信息和隐私保护的措施和要求，包括但不限于根据受托方与Acme之间的相关协议处理个人信息。\n" +
		"(2) Merger and Acquisition \n     合并和收购\n" +
		"In the event of a merger and acquisition, division, dissolution or declaration of bankruptcy scenario, involving the transfer of Personal Information, Acme will require the new company or organization holding your Personal Information to observe this Privacy Statement, otherwise Acme will require such company or organization to seek your consent again.   \n" +
		"在发生涉及个人信息转让的合并、收购、分立、解散或破产清算等情形时，Acme会要求新的持有您个人信息的公司或组织继续受本隐私政策的约束，否则Acme将要求该公司或组织重新向您征求授权同意。   \n" +
		"(3) Public Disclosure   \n     公开披露   \n" +
		"Acme will not disclose your Personal Information publicly except:   \n" +
		"Acme不会公开披露您的个人信息，但以下情况除外：    \n" +
		"1. Having obtained your explicit consent.   \n        获得您的明示同意。   \n" +
		"2.	Law-based disclosure: if required by applicable law, legal process, legal orders or in accordance with mandatory requirements of a competent authority, Acme may disclose your Personal Information accordingly.  \n        基于法律的披露：在法律、法律程序、诉讼或政府主管部门强制性要求的情况下，Acme可能会公开披露您的个人信息。  \n" +
		"VI. HOW DOES Acme PROTECT YOUR PERSONAL INFORMATION?   \n" +
		"Acme如何保护您的个人信息 \n" +
		"1. Acme has employed security measures complying with industry standards to protect the Personal Information Acme collects via the [C4C], to prevent such Personal Information from unauthorized access, public disclosure, use, modifications, damage or loss. Acme will adopt reasonable measures to protect your Personal Information. For example, Acme has used a trusted protection mechanism to protect such Personal Information from attacks and we deploy an access control mechanism to ensure only authorized persons can access such Personal Information.   \n" +
		"Acme已使用符合业界标准的安全防护措施来保护Acme通过【C4C】收集的个人信息，防止此类个人信息遭到未经授权访问、公开披露、使用、修改、损坏或丢失。Acme会采取一切合理的措施来保护您的个人信息。例如，Acme会使用受信赖的保护机制防止此类个人信息遭到恶意攻击；Acme会部署访问控制机制，确保只有授权人员才可访问此类个人信息。   \n" +
		"2. Acme may adopt reasonable measures to ensure irrelevant Personal Information is not collected. Acme only keep your Personal Information within the minimum period required for fulfilling the purposes stated in this Privacy Statement, unless an extension is required or permitted by applicable law.   \n" +
		"Acme会采取一切合理的措施，确保未收集无关的个人信息。Acme只会在达成本隐私政策所述目的所需的最短期限内保留您的个人信息，除非根据适用法律的需要或允许延长保存期。   \n" +
		"3. Acme has put in place measures to protect your Personal Information from loss, misuse and unauthorized access. Acme will keep your Personal Information secure using reasonable security measures as appropriate, for example, encryption (e.g., SSL) and anonymization. Acme use the protection mechanisms offered by the mobile operating system inside the application's sandbox environment. Your Personal Information is also protected by application-level encryption based on 256-bit Advanced Encryption Standard (AES) or better method. Further, Acme may make available to your Company certain optional security measures for managing the [C4C] which your Company can deploy at its end, for example, single-sign-on, multi-factor authentication and other mobile device management security features. Acme will continue to improve the technical measures to protect your Personal Information collected by the [C4C]. \n" +
		"Acme已采取适当措施来防止您的个人信息遭丢失、滥用或未经授权的访问。Acme将适当采用加密技术（例如 SSL）、匿名技术等合理的安全防护措施来确保您个人信息的安全。Acme不仅在应用程序的运行环境中应用了移动端操作系统提供的保护机制，同时您的个人信息还将受到基于256位高级加密标准（AES）或更好方法的应用程序级加密保护。 此外，Acme可能会向贵公司提供一些可自行选择部署的安全防护措施来帮助管理【C4C】，例如单点登录、多重身份验证以及其他移动设备管理安全功能。Acme将不断优化技术措施，保护【C4C】收集的个人信息。\n" +
		"In the event of a Personal Information security breach, Acme will notify you as required by the applicable laws and regulations. Acme will cooperate with your Company to notify the affected users and handle the event. Personal Information security breaches by the [Cloud Service] are not subject to this Privacy Statement. Personal information security breaches caused by the [Cloud Service] will be handled according to the privacy statement of the [Cloud Service].\n" +
		"如果出现个人信息安全漏洞，Acme会根据适用法律法规的要求告知您。Acme将协助您的公司告知受影响的用户并处理该安全事件。由【云服务】导致的个人信息安全事件不受本隐私政策的约束。【云服务】造成的个人信息安全事件将根据【云服务】自己的隐私政策处理。\n" +
		"VII. HOW CAN YOU EXERCISE YOUR RIGHT TO PROTECT PERSONAL INFORMATION?\n" +
		"您如何行使您的个人信息保护权利\n" +
		"In accordance with applicable laws and regulations, you are guaranteed certain rights to your Personal Information.   \n" +
		"按照适用的法律法规，Acme保障您对自己的个人信息行使特定权利。   \n" +
		"With respect to the Personal Information under our control, you may contact Acme at https://support.acme.example/contact-us.html should you have any questions or concerns regarding such Personal Information. To the extent Acme has retained such information with an identifier that can be connected to you, you have the following rights.\n" +
		"对于由Acme控制的个人信息，如有任何问题或疑虑，请通过 https://support.acme.example/contact-us.html 联系Acme。如果Acme保存的信息中包含与您关联的标识符，您可以行使以下权利：\n" +
		"(1) Accessing or requesting a copy of your Personal Information \n      访问您的个人信息并获取副本\n" +
		"You have the right to access or request a copy of your Personal Information under our control, except for the exceptions specified in applicable laws and regulations. If you wish to exercise the right to access or request a copy of your Personal Information, you may contact Acme at https://support.acme.example/contact-us.html. \n" +
		"您有权访问由Acme控制的您的个人信息并获取副本，但适用法律法规规定的例外情况除外。如果您想行使个人信息访问权或获取副本，请通过 https://support.acme.example/contact-us.html 联系Acme。\n" +
		"If it does not incur a significant cost or cause other significant difficulties for us, upon your written request, Acme can also provide you with a copy of your Personal Information under our control (if any) that is generated during your use of the [C4C]. If you wish to access such Personal Information, please contact us at https://support.acme.example/contact-us.html. \n" +
		"在不会产生较高成本或造成其他较大困难的情况下，应您的书面请求，Acme可以提供您在使用【C4C】期间所产生的、由Acme控制的您的个人信息（如有）的副本。如果您想访问此类个人信息，请通过 https://support.acme.example/contact-us.html 联系Acme。\n" +
		"(2) Correcting your Personal Information\n     更正您的个人信息 \n" +
		"As the types of Personal Information that Acme collects is very limited, if you discover errors in your Personal Information under Acme’s control, you have the right to require Acme to make the correction. You may request a correction by contacting Acme at https://support.acme.example/contact-us.html. \n" +
		"由于Acme作为个人信息处理者收集的个人信息类别非常有限，您不太可能需要更正由Acme控制的您的个人信息。但是，如果您发现Acme控制的您的个人信息有错误，您有权要求Acme做出更正。您可以通过 https://support.acme.example/contact-us.html 联系Acme来要求更正。\n" +
		"(3) Deleting your Personal Information  \n     删除您的个人信息  \n" +
		"In the following cases, you may send a request to https://support.acme.example/contact-us.html to delete your Personal Information under Acme’s control:   \n" +
		"在以下情形，您可以通过 https://support.acme.example/contact-us.html 向Acme提出删除由Acme控制的您的个人信息的请求：   \n" +
		"1. If Acme’s behavior in processing your Personal Information violates applicable laws or regulations;   \n" +
		"如果Acme处理您个人信息的行为违反了适用法律法规；   \n" +
		"2. If Acme’s behavior in processing your Personal Information violates our agreement with you;   \n" +
		"如果Acme处理您个人信息的行为违反了与您的约定；   \n" +
		"3. If you desist from the use of the [C4C], or you cancel the account;   \n" +
		"如果您不再使用【C4C】，或您注销了帐号；   \n" +
		"4. If Acme desists from providing the [C4C] to you, or the retention period has expired.   \n" +
		"如果Acme不再为您提供【C4C】。\n" +
		"If you request for deletion, while the retention period provided by any law or administrative rules has not expired, or it is difficult to realize the deletion of Personal Information technically, Acme will cease the processing of Personal Information except for storing and taking necessary security protection measures for such information.\n" +
		"如果您请求删除，而任何法律或行政法规规定的保留期尚未到期，或者在技术上很难实现个人信息的删除，Acme将停止除储存之外的对您个人信息的任何处理，并采取必要的安全保护措施。\n" +
		"If Acme agrees to your deletion request, Acme will also inform the entities which has obtained such Personal Information from Acme to delete such Personal Information without delay, unless otherwise specified in laws and regulations, or these entities have obtained your separate authorization.\n" +
		"如果Acme同意了您的删除信息请求，Acme也会通知从Acme这里获取了此类个人信息的实体，要求其立即删除，除非法律法规另有规定，或这些实体已单独获得您的授权。\n" +
		"(4) Right to Stop or Restrict\n     请求停止或限制处理\n" +
		"You can request Acme to stop or restrict your Personal Information from further processing in certain circumstances.\n" +
		"在特定的情况下，您可以请求Acme停止或限制对您的个人信息进行进一步处理。\n" +
		"(5) Right to Object\n     拒绝权\n" +
		"You can request not to be subject to a decision based solely on automated processing.\n" +
		"您可以拒绝仅基于自动决策处理您的个人信息。\n" +
		"(6) Right to Withdraw Consent\n      撤回同意的权利\n" +
		"Wherever Acme is processing your Personal Information based on your consent, you may at any time withdraw your consent. After your withdrawal, you can log out of [C4C] at any time. Upon logging out of [C4C], [C4C] will not store or process any of your Personal Information  on your mobile device . In case Acme is required to retain your Personal Information for legal reasons your Personal Information will be restricted from further processing and only retained for the term allowed by law. However, any withdrawal has no effect on past processing of Personal Information by Acme up to the point in time of your withdrawal.\n" +
		"若Acme是基于您的同意处理您的个人信息，您可以随时撤回您的同意。在您撤回您的同意之后，您可以随时退出S [ C4C] 一旦退出后， [C4C] 将不会在您的移动设备中存储任何 您的个人信息。如果Acme因法律原因需要保留您的个人信息，您的个人信息将被限制进一步处理，并且仅保留法律允许的期限。然而，任何撤回都不会影响Acme在您撤回之前对您的个人信息的处理。\n" +
		"(7) Canceling your Account\n     注销您的帐号\n" +
		"Please note that the [C4C] is used to allow you to access and use the [Cloud Service] through your mobile device, You can log out of [C4C] at any time. Upon logging out of [C4C], [C4C] will not store any of your Personal Information on your mobile device. If you request to cancel your account on the Cloud Service, please contact your Company to cancel it, because your Company controls the Cloud Service. Please note that you will not be able to access and use the [Cloud Service] after the cancellation of your account.\n" +
		"请注意本【C4C】是允许您通过您的移动设备访问和使用【云服务】的通道。您随时可以退出 C4C】。退出后， 【C4C】 将不会在您的移动设备中存储任何您的个人信息。如果您想要注销您的账号，请您联系贵公司进行删除，因为云服务由贵公司控制。请注意 如果您注销账户，您将无法访问和使用【云服务】。\n" +
		"(8) Right to Lodge a Complaint\n     投诉权\n" +
		"If you take the view that Acme is not processing your Personal Information in accordance with the requirements in this Privacy Statement or under applicable data protection laws, you can at any time, to the extent required by applicable law, lodge a complaint with competent data protection authority.\n" +
		"如果您认为Acme没有按照本隐私政策或适用数据保护法律的要求处理您的个人信息，您可以在适用法律要求的范围内，随时向数据保护主管机构提出投诉。\n" +
		"(9) Responding to Your Above Requests   \n     响应您的上述请求   \n" +
		"Please submit your request in writing. To ensure security, Acme may need to verify your identity before processing your request. Acme will reply to your request within 15 working days after verification of your identity. If you have any concerns, you may contact Acme at https://support.acme.example/contact-us.html.\n" +
		"请以书面形式提出请求。为保障安全，Acme可能会先要求您验证自己的身份，然后再处理您的请求。Acme将在您完成身份验证后的 15 个工作日内做出答复。如有任何疑虑，请通过 https://support.acme.example/contact-us.html 联系Acme。\n" +
		"Generally, Acme will not charge fees to process any reasonable request. But if you submit the same request frequently or your request exceeds a reasonable extent, Acme may charge a fee based on our processing costs as Acme may reasonably determine. Where the requests are repeated without good reasons, or require too many technical measures (e.g. a new system is needed or current practice will be changed fundamentally), or put others’ legitimate rights and interests at risk or are very impractical (e.g. require a backup of the Personal Information stored in the tape), Acme reserves the right reject such requests.   \n" +
		"对于合理的请求，Acme一般不收取费用。但对多次重复、超出合理限度的请求，Acme将根据处理成本酌情合理地收取一定费用。对于那些无端重复、需要过多技术手段（例如，需要开发新系统或从根本上改变现行惯例）、给他人合法权益带来风险或者非常不切实际（例如，要求用磁带备份存储个人信息）的请求，Acme有权予以拒绝。\n" +
		"In the following cases, in accordance with applicable laws and regulations, Acme is unable to accommodate your request:   \n" +
		"在下列情况下，按照适用法律法规要求，我们将无法响应您的请求：   \n" +
		"1. Directly related to national security and national defense security;   \n" +
		"与国家安全、国防安全直接相关的；   \n" +
		"2. Directly related to public security, public health, and major public interests;   \n" +
		"与公共安全、公共卫生、重大公共利益直接相关的；   \n" +
		"3. Directly related to criminal investigation, prosecution, trial, and enforcement of judgments;   \n" +
		"与犯罪侦查、起诉、审判和判决执行等直接相关的；   \n" +
		"4. There is sufficient evidence indicating that you have subjective malicious intentions or abuse your rights;   \n" +
		"有充分证据表明您存在主观恶意或滥用权利的；   \n" +
		"5. Responding to your request will cause serious damage to the legitimate rights and interests of the data subject or other individuals or organizations;   \n" +
		"响应您的请求将导致数据当事人或其他个人、组织的合法权益受到严重损害的；   \n" +
		"6. Involving trade secrets.  \n" +
		"涉及商业秘密的。  \n" +
		"VIII. PROCESSING PERSONAL INFORMATION OF CHILDREN\n" +
		"       儿童个人信息的处理\n" +
		"The [C4C] and any related websites, products and services are intended for adults. We consider anyone less than 14 years old a child. You represent and warrant that you are an adult and not a child and you will not transmit Personal Information of any child through the [C4C] without the explicit consent of the child’s parents or guardians. If Acme discover that Acme has collected Personal Information of children without verifiable consent of their parents or guardians, Acme will find ways to delete such data as soon as possible.  \n" +
		"【C4C】及任何相关的网站、产品和服务主要面向成年人。Acme将所有未满 14 周岁的人视为儿童。您声明并保证您不是儿童，您是一个成年人，您不会在未经儿童父母或监护人明示同意的情况下通过【C4C】传输任何儿童的个人信息。如果Acme发现自己在未获得可验证的儿童父母或监护人同意的情况下收集了儿童的个人信息，Acme则会设法尽快删除相关数据。  \n" +
		"IX. WHERE IS YOUR PERSONAL INFORMATION STORED AND HOW IS IT TRANSFERRED CROSS-BORDER?\n" +
		"     您的个人信息储存在哪里以及如何在全球范围内转移\n" +
		"Your Personal Information will be stored within China (for the purpose of this Privacy Statement only, China refers to the mainland of China and does not include Hong Kong SAR, Macau SAR and Taiwan region).  However, as Acme may provide products or services via servers and resources located worldwide, your Personal Information may be transferred to jurisdictions outside China. Such jurisdictions may have different data protection laws or have no such laws. However, for your Personal Information under our control, Acme will ensure such Personal Information will have no less protection than under the laws protecting Personal Information in China. \n" +
		"您的个人信息将会被储存在中国境内（仅为本隐私政策之目的，中国仅指中国大陆，不包含香港特别行政区、澳门特别行政区和台湾地区）。然而，鉴于Acme可能通过遍布全球的服务器和资源提供产品或服务，您的个人信息可能会转移至中国之外的辖区。此类辖区可能设有不同的数据保护法，甚至未设立相关法律。但是，对于由我们控制的您的个人信息，Acme会确保此类个人信息获得不少于中国境内的个人信息保护法所提供的保护。\n" +
		"Names and contact details of such overseas recipients, the purposes and manners of processing, and the types of Personal Information to be provided are set out in Appendix II. List of Personal Information recipients.\n" +
		"境外接收方的姓名、联系方式、处理目的和处理方式，以及转移出境的个人信息类型，请参阅附件2 – 个人信息接收方列表。\n" +
		"X. HOW LONG DOES Acme STORE YOUR PERSONAL INFORMATION?\n" +
		"     Acme会保留您的个人信息多长时间\n" +
		"Acme only keeps your Personal Information within the necessary minimum period required for fulfilling the purposes stated in this Privacy Statement, unless an extension is required or permitted by applicable law. Once the retention period expires, personal data shall be deleted. Therefore, the right to access, the right to erasure, the right to rectification and the right to data portability cannot be enforced after the expiration of the retention period.\n" +
		"Acme 仅在实现本隐私声明中所述目的所需的最短必要期间内保留您的个人信息，除非适用法律要求或允许延长该期限。一旦保留期限到期，个人数据将被删除。因此，访问权、删除权、更正权和数据可搬迁权在保留期限过期后将无法执行。\n\n" +
		"XI. HOW IS THIS PRIVACY STATEMENT UPDATED?   \n" +
		"     本隐私政策如何更新   \n" +
		"Our Privacy Statement may be updated from time to time. If the updates to the Privacy Statement may essentially impact the rights you are entitled to under this Privacy Statement, the [C4C] will alert you of these updates through a pop-up notice or other prominent methods and obtain your explicit consent to these updates to the Privacy Statement. Without your explicit consent, Acme will not diminish the rights you are entitled to under this Privacy Statement.\n" +
		"Acme可能会不时更新本隐私政策。如果本隐私政策的更新有可能实质性影响您在本隐私政策下所应享有的权利，【C4C】将通过弹出通知或其他有效方式提醒您相关内容的更新，并征求您对隐私政策更新的明示同意。  未经您明示同意，Acme不会削减您按照本隐私政策所应享有的权利。  \n" +
		"XII. HOW MAY YOU CONTACT Acme?   \n" +
		"      如何联系Acme \n" +
		"If you have any question, comment or suggestion relating to this Privacy Statement, you can contact Acme at https://support.acme.example/contact-us.html. Generally, Acme will strive to reply within 15 working days.   \n" +
		"如您对本隐私政策有任何疑问、意见或建议，请通过以下地址与Acme联系：https://support.acme.example/contact-us.html。一般情况下，Acme将在 15 个工作日内回复。\n" +
		"\u2003\n" +
		"APPENDIX I: LIST OF PERSONAL INFORMATION COLLECTION\n" +
		"附件1： 个人信息收集表\n" +
		"Services/Functions\n" +
		"服务/功能\n" +
		"(Basic Function/Additional Function)	Manner of collection\n" +
		"收集方式	Frequency or timing of collection\n" +
		"收集频率及时点	Type of Collected Personal Information\n" +
		"收集的个人信息类型	Impact of refusing to process this type of Personal Information on individuals\n" +
		"拒绝处理个人信息对个人的影响\n" +
		"				\n" +
		"Authentication.\n" +
		"身份验证\n\n\n\n\n\n\n\n\n\n\n\n" +


		"	When you log in on C4C, C4C collects perosnal Information for user authentication purposes before permitting you to access C4C services. \n\n当您登录C4C时，C4C会收集您的设备唯一标识符、用户名和相关密码信息，用于用户身份验证，然后再允许您访问C4C服务。"+
				"	When you log in on C4C\n当您登录C4C时	unique device identifier, username ID and related password information for user authentication purposes\n您的设备唯一标识符、用户名和相关密码信息\n"+
		"	If you do not provide such information, C4C cannot authenticate you and without authentication you cannot access C4C services.\n如果您不提供此类信息，C4C就无法对您进行身份验证。不经过验证，您将无法访问C4C服务。\n" +

		"\nCalendar\n日历\n\n\n" +
		"	.    To use C4C features related to your calendar information (for instance, to merge your activities for the day on C4C with your calendar information), you have to grant C4C access to your calendar on the mobile device."+
				"要使用与日历信息有关的C4C功能（例如，将C4C记录的日历活动信息与您的日历信息合并），您需要允许C4C访问移动设备上的日历。"+
				"	When you use C4C features related to your calendar information	Calendar\n日历。"+
				"	To use C4C features related to your calendar, you have to grant C4C access to your calendar on the mobile device.\n要使用与日历信息有关的C4C功能, 您需要允许C4C访问移动设备上的日历。"+
		"\nGeo-location.\n地理位置" +
				"	To use C4C features related to your geo-location on  C4C (for instance, to verify your visit to a physical store), you have to grant C4C access to the geo-location of your mobile device.\n要在C4C中使用与地理位置相关的C4C功能（例如，验证到访实体店），您需要允许C4C访问移动设备的地理位置。\n"+
				"	When you use C4C features related to your geo-location on  C4C\n\n" +
					"要在C4C中使用与地理位置相关的C4C功能	Geo-location.\n地理位置。	To use C4C features related to your geo-location on  C4C, you have to grant C4C access to the geo-location of your mobile device.\n要在C4C中使用与地理位置相关的C4C功能，您需要允许C4C访问移动设备的地理位置。" +
		"\nCamera\n相机	To upload the attachments to the C4C backend cloud services, the camera may be used to take photograph for these attachments.\n为了能上传附件到C4C后端云服务，相机将用于为附件拍照片。\n\n"+
				"	When you want to upload the attachments in a form of photograph\n\n当您想要以照片形式上传附件时	Camera	If C4C has no access to the camara, you cannot upload your scanned images. \n\n如果C4C不能通向手机里的相机功能，您将不能上传您扫描的图片。\n" +

		"Photos and Media \n照片和媒体\n(Access to READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE). \n（进入READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE）\n\n" +





			"	When you upload images captured from your device or attachments stored in your device to C4C backend cloud services or when you try to download images or attachments from the C4C backend cloud services to your device, the App shall access READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE . \n当您上传您手机所拍的照片或您手机所储存的附件到C4C后端云服务时，或当您尝试从C4C后端云服务下载照片或附件到您的手机时，您需要授予本软件权限可进入您储存在本手机里的照片与媒体。\n\n" +
					"	When you upload images captured from your device or attachments stored in your device to C4C backend cloud services; \nWhen you try to download images or attachments from the C4C backend cloud services to your device.\n当您上传您手机所拍的照片或您手机所储存的附件到C4C后端云服务时 ;当您尝试从C4C后端云服务下载照片或附件到您的手机时	Photos and Media \n照片和媒体\n(Access to READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE). \n\n" +
					"	You can withdraw this access at any time by turning off C4C’s access to your media and storage in the settings of your mobile device.\n您可以随时通过在手机设备的设置中关闭C4C对媒体和存储的访问权限来撤销此访问权限。\n" +
		"6. Logs & Android ID\n日志和安卓ID。\n" +








			"	Use the Logs to identify and analyse the root cause of bugs ; \nUse the Logs to uniquely identify the device by collecting your Android ID and associating your logs to it. \n使用日志来识别和分析错误的根本原因;\n通过收集设备安卓 ID 并将日志关联到设备来唯一标识设备。\n" +
					"	While using the Logs to identify and analyse the root cause of bugs ; \nWhile using the Logs to uniquely identify the device by collecting your Android ID and associating your logs to it. \n当使用日志来识别和分析错误的根本原因时;\n当通过收集设备安卓 ID 并将日志关联到设备来唯一标识设备时。\n\n" +
					"	Logs & Android ID\n日志 & 安卓ID	Without access to logs, you cannot use certain features of the C4C.\n若无权限访问日志，您将不能使用C4C的特定功能。" +
		"\nNotification\n通知\n(Access to  ACTION_BOOT_COMPLETED\n& No Self-Starting Behavior)\n（进入ACTION_BOOT_COMPLETED &无自启动行为）	" +
				"The C4C app triggers push notifications to the user’s mobile device for approval tasks or when workflow conditions are met. But if the mobile device is switched off when these notifications are being sent, upon restarting, the app listens to the ACTION_BOOT_COMPLETED broadcast to ensure that these notifications are not lost and notify the user.\n\nC4C 软件会触发向用户移动设备发送推送通知，以执行审批任务或满足工作流条件。但是，如果在发送这些通知时移动设备已关闭，则在手机重新启动时，软件将倾听ACTION_BOOT_COMPLETED广播，以确保这些通知不会丢失并及时通知用户。"+
				"	If the mobile device is switched off when these notifications are being sent, upon restarting, the app listens to the ACTION_BOOT_COMPLETED broadcast to ensure that these notifications are not lost and notify the user.\n如果在发送这些通知时移动设备已关闭，则在手机重新启动时，软件将倾听ACTION_BOOT_COMPLETED广播，以确保这些通知不会丢失并及时通知用户。\n\n"+
				"	Access to ACTION_BOOT_COMPLETED & No Self-Starting Behavior	Without this feature, these notifications will get lost.\n若此软件没有此功能，则用户不能及时得到通知。" +

				"\n\n" +
		"APPENDIX II: LIST OF PERSONAL INFORMATION RECIPIENTS\n附件2 – 个人信息接收方列表\n" +
				"Domestic recipients of Personal Information\n个人信息境内接收方\n\n" +
				"Name\n姓名	Contact Information\n联系信息	Purpose of the processing\n处理目的	Manner of processing\n处理方式	Type of Shared Personal Information\n分享的个人信息类型\n" +
				"None\n无	None\n无	None\n无	None\n无	None\n无\n" +



				"				\n" +
				"OVERSEAS RECIPIENTS OF PERSONAL INFORMATION\n个人信息海外接收方 \n\n" +
				"Name\n姓名	Contact Information\n联系方式	Purpose of the processing\n处理目的	Manner of processing\n处理方式	Country/region\n国家/地区	Type of Shared Personal Information\n分享的个人信息类型" +
				"\nEntities of Acme Group \nAcme集团的各公司	webmaster[@]acme.example	These entities may have access to personal data for the purpose of processing customers tickets that are raised by the customer and the customers are aware of this and provide such permissions while raising tickets.\n这些实体公司可能会访问个人数据，以处理客户提出的工单，客户知晓此事并在提出工单时提供了相应权限。\n\n\n\n\n	Processing customer ticket raised by customer;  Customers are aware of this and provide such permissions while raising tickets. \n处理客户提出的工单，客户知晓此事并在提出工单给予了权限。	Country/region where the entities of Acme Group are located\n\nAcme集团各实体公司所在国家或地区	The personal data included in the tickets.\n客户工单里的个人数据。\n" +
				"					\n" +
				"\n\n" +
				"APPENDIX III – LIST OF SDKS\nSDK 清单\n" +
				"Name of SDK\nSDK名称	Name of third party\n第三方名称	Description of scenario / Purpose\n场景描述/目的	Link to third party’s privacy statement\n第三方隐私政策链接	Type of Personal Information to be collected\n收集的个人信息类型" +
				"\nZXing	ZXing	The SDK, “ZXing” shall access your camera to enable you to perform Barcode Scanning, after you give us your consent to access your camara. \n此SDK, “ZXing”将在您给予我们同意之后通向您手机里的相机功能以便您能进行Barcode扫描。\n	https://github.com/zxing/zxing/blob/master/LICENSE	Photos in Camera\n用户手机的相机里的照片。\n" +
				"				" +
				"\n\n\n");
	/**
	 * Supplies the Context that execute uses to open the preferences file, and execute obtains its
	 * Context in no other way. Since the method is protected and not final, a subclass can
	 * override it to change which Context, and so which app data directory, backs the store.
	 */
	protected Context getContext() {
		// The hosting activity serves as the Context. It comes from the cordova interface, which
		// the framework assigns at plugin initialization, so this call works once initialization
		// has run, as it has by the time execute is invoked.
		return cordova.getActivity();
	}
	
	/**
	 * Single entry point for every call from JavaScript. It first checks that the first argument
	 * is a non-empty key. It then opens the preferences file and dispatches on the action name,
	 * and each matched branch answers the callback exactly once before returning true. Returning
	 * true tells Cordova that this plugin has taken responsibility for the callback. A
	 * JSONException from reading the arguments propagates to the caller, and Cordova turns it into
	 * an error result for the call. Branch order matters only in that the key check guards all of
	 * them, including the one that never reads the key.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// Reads the first argument as a string. With the org.json array that CordovaArgs wraps, a
		// missing first element gives an empty string rather than an exception. A non-string
		// element is converted to its text, so a numeric key 7 and the string key "7" name the
		// same stored entry.
		String key = args.optString(0);
		// The key test comes before the action is looked at. A missing or empty key therefore
		// sends an error for every action, including gettext, which never uses the key, and even
		// for action names this plugin does not recognize. The null comparison guards against a
		// null result from optString, and the length comparison rejects an empty key.
		if(key != null && key.length() > 0) {
			// The Context is fetched on every call rather than cached in a field, so a replacement
			// activity is picked up if the old one is recreated.
			Context context = this.getContext();
			// The file name is fixed, so all actions and all calls share one store. MODE_PRIVATE
			// limits the file to this app. Android returns the same cached SharedPreferences
			// instance for the same name within a process, so opening it on each call does not
			// reread the file each time. Changing the name would leave previously stored values
			// behind in the old file, where this code would no longer see them.
			SharedPreferences sharedPreferences = context.getSharedPreferences("com.sap.byd.cod.preferenceplugin.PREFERENCE_KEY", Context.MODE_PRIVATE);

			// Action names are matched exactly and are case-sensitive. "get", "set", "remove",
			// "contains" and "gettext" each end the call here.
			if(action.equals("get")) {
				// Looks up the key with null as the default, so a key that has never been set, or
				// has been removed, gives null instead of throwing. Values written by the set
				// branch are always stored with putString, so for those the string lookup matches
				// the stored type. For example, after set("theme", "dark") this returns "dark".
				// For a key never written it returns null.
				String value = sharedPreferences.getString(key, null);
				// Sends the stored string, or null for an absent key, as the success result. The
				// JavaScript side therefore gets a success callback in both cases and must check
				// for null itself, because an absent key is not reported through the error
				// callback.
				callbackContext.success(value);
				// True marks the call as handled. The success result has already been sent, so
				// Cordova adds no further response.
				return true;
			} else if (action.equals("set")) {
				// isNull is true both when the second argument is missing and when it is JSON
				// null. A call with only a key, or with an explicit null value, is therefore
				// refused rather than storing anything. The set branch never stores null, so
				// callers clear a key through the remove action.
				if(!args.isNull(1)) {
					// getString converts non-string JSON values to their text. Setting the number
					// 42 stores the string "42", and setting true stores "true". A later get
					// returns those strings, not the original JSON types.
					String value = args.getString(1);
					// putString replaces any earlier value under the same key, so a repeated set
					// simply overwrites. commit writes the change synchronously on the calling
					// thread, so the write has finished before the success callback below is sent.
					// If the callback were sent first, the JavaScript side could act before the
					// value reached storage.
					sharedPreferences.edit().putString(key, value).commit();
					// Success is sent with no payload, so the JavaScript callback receives no
					// value for a completed set.
					callbackContext.success();
				} else {
					// Reached only for a missing or null value. Nothing is written, so any
					// existing value under the key stays as it was.
					callbackContext.error("value is missing.");
				}
				// Both branches above answer the callback, one with success and one with error, so
				// true is correct either way. Returning false here would make Cordova send a
				// second, invalid-action response on top of the one already sent.
				return true;
			} else if (action.equals("remove")) {
				// Removing a key that is not present changes nothing and is not treated as an
				// error. The call reports success either way, so a caller cannot tell from this
				// result whether a value existed. Use contains first when that matters. The
				// removal is committed synchronously before the success callback goes out, so a
				// get made after the callback returns null for the key.
				sharedPreferences.edit().remove(key).commit();
				// Success carries no payload, as in the set branch.
				callbackContext.success();
				// True because the callback has been answered above.
				return true;
			} else if (action.equals("contains")) {
				// True whenever the file holds any value under the key, whatever its type. Because
				// set refuses null, for keys written only through this plugin contains is false
				// exactly when get would return null. For example, after remove("theme"),
				// contains("theme") is false and get("theme") returns null.
				boolean contains = sharedPreferences.contains(key);
				// The boolean is wrapped directly in a PluginResult with OK status, so the
				// JavaScript callback receives a real boolean rather than the text "true" or
				// "false". A missing key is reported as success with false, never through the
				// error callback.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, contains));
				// True because the boolean result has already been sent.
				return true;
			}else if (action.equals("gettext")) {
				// Returns the whole legal text as the success string. The key argument is not used
				// here but must still be non-empty to get past the check above, so a caller has to
				// pass a placeholder key. No storage read or write happens on this path, although
				// the preferences file has already been opened above.
				callbackContext.success(privacy_statement);
				// True because the text has already been sent through the success callback.
				return true;
			}
			
			// Reached for any action not matched above. The base class reports an unmatched action
			// as unknown, so the callback is answered without returning true here.
			return super.execute(action, args, callbackContext);
		} else {
			// This error covers every action, known or not, whenever the first argument is missing
			// or empty. The message is the same text for all actions, so the JavaScript side
			// cannot tell from it which action was requested.
			callbackContext.error("key is missing.");
		}
		
		// Reached only from the missing-key branch, after the error has been sent. Returning true
		// stops Cordova from answering the same call again, which it would do if the method
		// returned false.
		return true;
	}
}
