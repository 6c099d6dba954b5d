/*
 * Looks up user-facing text for the permission prompts, the plug-in install dialog and the loading
 * indicator, in the device's default language. getString reads the language code from
 * Locale.getDefault() and picks one of seven nested holder classes: six named languages, with
 * English used for any other language. It then uses reflection to read the public static String
 * field whose name equals the key. The VIVO_* constants at the end hold exactly those field names,
 * and each holder declares all sixteen of them. A key that matches no field is logged and returns
 * the empty string.
 */
package com.vivo.unionpay.sdk;

import com.vivo.unionpay.utils.Logger;

import java.lang.reflect.Field;
import java.util.Locale;

public class VivoValues {
	/**
	 * Log tag passed to Logger.d when a reflective lookup fails inside getString.
	 */
	private static final String TAG = "VivoValues";
	/**
	 * Language codes compared with Locale.getLanguage(), which yields only the lowercase language
	 * part, so region variants share a holder.
	 */
	public static final String VIVO_LANGUAGE_ZH = "zh";
	/**
	 * "in" is the legacy ISO 639 code that Locale.getLanguage() has long reported for Indonesian;
	 * a locale reporting any other code for that language falls through to English.
	 */
	public static final String VIVO_LANGUAGE_IN = "in";
	public static final String VIVO_LANGUAGE_TH = "th";
	public static final String VIVO_LANGUAGE_HI = "hi";
	public static final String VIVO_LANGUAGE_MS = "ms";
	public static final String VIVO_LANGUAGE_TL = "tl";

	/**
	 * 通过key获取当前语言对应的字符串内容
	 * 
	 * @param key
	 *            要获取的内容的key
	 * @return key对应的配置内容，找不到时返回空字符串
	 */
	public static String getString(String key) {
		
		// Starts empty so that every failed lookup returns "" instead of null, matching the
		// Javadoc contract.
		String content = "";
		Field f = null;
		// Only the language part matters here: zh_CN and zh_TW both give "zh" and read string_zh,
		// while en_US, fr_FR or any unlisted code goes to string_en.
		String language = Locale.getDefault().getLanguage();//获取当前系统语言
		try {
			// The equals chain is checked in order and exactly one holder is consulted; no second
			// holder is tried as a fallback when the key is missing from the chosen one.
			if (language.equals(VIVO_LANGUAGE_ZH)) {
				// getField matches the key case-sensitively and finds only public fields, which is
				// why every holder field is declared public.
				f = string_zh.class.getField(key);
				// The field is static, so get takes null as its receiver. The fields are public
				// and not final, so any reassignment changes what every later call returns. A null
				// value would reach toString and throw NullPointerException, which neither catch
				// clause handles.
				content = f.get(null).toString();
			} else if (language.equals(VIVO_LANGUAGE_IN)) {
				f = string_in.class.getField(key);
				content = f.get(null).toString();
			} else if (language.equals(VIVO_LANGUAGE_TH)) {
				f = string_th.class.getField(key);
				content = f.get(null).toString();
			} else if (language.equals(VIVO_LANGUAGE_HI)) {
				f = string_hi.class.getField(key);
				content = f.get(null).toString();
			} else if (language.equals(VIVO_LANGUAGE_MS)) {
				f = string_ms.class.getField(key);
				content = f.get(null).toString();
			} else if (language.equals(VIVO_LANGUAGE_TL)) {
				f = string_tl.class.getField(key);
				content = f.get(null).toString();
			}
			else {
				// Fallback branch: for example, with a default locale of de_DE the key is looked
				// up in string_en.
				f = string_en.class.getField(key);
				content = f.get(null).toString();
			}
		} catch (NoSuchFieldException e) {
			Logger.d(TAG, "getString e = " + e.getMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Logger.d(TAG, "getString e = " + e.getMessage());
			e.printStackTrace();
		}
		// Returns the raw stored text; placeholders such as %s are not filled in here.
		return content;
	}
	/**
	 * Simplified Chinese texts, selected when the language code is "zh". Field names act as lookup
	 * keys and must equal the VIVO_* constant values character for character.
	 */
	public static class string_zh {

		/**
		 * Contains a %s placeholder, left for the caller to fill, for example with one of the
		 * permission-label fields below.
		 */
		public static String vivo_permission_deny_content = "已禁止\"服务安全插件\"使用%s。可在\"设置\">\"更多设置\">\"应用程序\"中开启权限";
		public static String vivo_permission_deny_title = "权限请求";
		public static String vivo_permission_read_phone_state = "手机";
		public static String vivo_permission_deny_ok = "设置";
		public static String vivo_permission_deny_cancel = "取消";
		public static String vivo_permission_access_storage_toast = "需要存储权限，请去设置里面设置";
		public static String vivo_permission_write_external_storage = "外部存储";
		public static String vivo_permission_get_accounts = "联系人";

		/**
		 * The key spelling "cancle" is matched by VIVO_SERVICE_PLUGIN_INSTALL_CANCLE, and every
		 * holder uses it; renaming it in only one place makes that lookup return "".
		 */
		public static String vivo_service_plugin_install_cancle = "取消";
		public static String vivo_service_plugin_install_sure = "安装";
		public static String vivo_service_plugin_install_message = "您尚未安装\"服务安全插件\"，安装后可用于完成支付，并保障您的支付安全";
		public static String vivo_service_plugin_install_tips = "温馨提示:本次安装不耗费流量";
		public static String vivo_service_plugin_install_title = "安装";
		public static String vivo_common_loading_text = "正在处理，请稍候…";
		public static String vivo_service_plugin_install_error="内部错误";
		/**
		 * The version label is part of the text itself, so changing it means editing this message
		 * in every holder.
		 */
		public static String vivo_service_plugin_specified_version_install_message = "您尚未安装\"服务安全插件v1.3\"，安装后可用于完成支付，并保障您的支付安全";

	}

	/**
	 * English texts, used for every language code not listed in getString, so this holder is the
	 * one most devices outside the six named languages will read.
	 */
	public static class string_en {

		/**
		 * Like the other deny_content values, this carries one %s placeholder at the spot where a
		 * permission label belongs.
		 */
		public static String vivo_permission_deny_content = "Disabled the use of %s by \"services security plug-in\". You can enable the permission in \"Settings\" > \"More Settings\" > \"Apps\"";
		public static String vivo_permission_deny_title = "Authority request";
		public static String vivo_permission_read_phone_state = "Phone";
		public static String vivo_permission_deny_ok = "Settings";
		public static String vivo_permission_deny_cancel = "Cancel";
		public static String vivo_permission_access_storage_toast = "Storage permissions are required. Please configure them in Settings";
		public static String vivo_permission_write_external_storage = "Storage";
		public static String vivo_permission_get_accounts = "Contacts";

		public static String vivo_service_plugin_install_cancle = "Cancel";
		public static String vivo_service_plugin_install_sure = "Install";
		public static String vivo_service_plugin_install_message = "You have not installed the \"services security plug-in\". After it is installed, you may use it for completing payments and ensuring your payment security";
		public static String vivo_service_plugin_install_tips = "Tips：This installation does not consume data traffic";
		public static String vivo_service_plugin_install_title = "Installation";
		public static String vivo_common_loading_text = "Processing. Please wait…";
		/**
		 * The trailing space is part of the returned value, since getString does no trimming.
		 */
		public static String vivo_service_plugin_install_error = "Internal error ";
		public static String vivo_service_plugin_specified_version_install_message = "You have not installed the \"services security plug-in v1.3\". After it is installed, you may use it for completing payments and ensuring your payment security";

	}
	
	/**
	 * Indonesian texts for the "in" code; field order differs from other holders, which is
	 * harmless because lookup is by name only.
	 */
	public static class string_in {

		public static String vivo_permission_deny_content = "Penonaktifan penggunaan %s oleh \"plug-in keamanan layanan\". Anda dapat mengaktifkan izin tersebut di dalam \"Pengaturan\" > \"Pengaturan Lainnya\" > \"Aplikasi\"";
		public static String vivo_permission_deny_title = "Permintaan otorisasi";
		public static String vivo_permission_read_phone_state = "Telepon";
		public static String vivo_permission_get_accounts = "kontak";
		public static String vivo_permission_deny_ok = "Pengaturan";
		public static String vivo_permission_deny_cancel = "Batal";
		public static String vivo_permission_access_storage_toast = "Diperlukan izin penyimpanan. Harap perbarui pengaturan";
		public static String vivo_permission_write_external_storage = "Penyimpanan";
		
		public static String vivo_service_plugin_install_cancle = "Batal";
		public static String vivo_service_plugin_install_sure = "Pasang";
		public static String vivo_service_plugin_install_message = "Anda belum memasang \"plug-in keamanan layanan\". Setelah terpasang, Anda dapat menggunakannya untuk menyelesaikan pembayaran dan memastikan keamanan pembayaran Anda";
		public static String vivo_service_plugin_install_tips = "Tips: Pemasangan ini tidak menggunakan lalu lintas data";
		public static String vivo_service_plugin_install_title = "Pasang";
		public static String vivo_common_loading_text = "Memproses, harap tunggu…";
		public static String vivo_service_plugin_install_error = "Kesalahan internal";
		public static String vivo_service_plugin_specified_version_install_message = "Anda belum memasang \"plug-in keamanan layanan v1.3\". Setelah terpasang, Anda dapat menggunakannya untuk menyelesaikan pembayaran dan memastikan keamanan pembayaran Anda";

	}
	
	/**
	 * Thai texts, selected when the language code is "th".
	 */
	public static class string_th {

		public static String vivo_permission_deny_content = "ปิดใช้งานการใช้ %s โดย \"ปลั๊กอินรักษาความปลอดภัยบริการ\" แล้ว คุณสามารถเปิดใช้งานสิทธิ์อนุญาตได้ใน \"ตั้งค่า\" > \"ตั้งค่าเพิ่มเติม\" > \"แอป\"";
		public static String vivo_permission_deny_title = "คำขออนุญาต";
		public static String vivo_permission_read_phone_state = "โทรศัพท์";
		public static String vivo_permission_get_accounts = "รายชื่อผู้ติดต่อ";
		public static String vivo_permission_deny_ok = "การตั้งค่า";
		public static String vivo_permission_deny_cancel = "ยกเลิก";
		public static String vivo_permission_access_storage_toast = "จำเป็นต้องขอสิทธิ์อนุญาตในการจัดเก็บข้อมูล โปรดอัปเดตการตั้งค่า";
		public static String vivo_permission_write_external_storage = "ที่เก็บข้อมูล";
		
		public static String vivo_service_plugin_install_cancle = "ยกเลิก";
		public static String vivo_service_plugin_install_sure = "ติดตั้ง";
		public static String vivo_service_plugin_install_message = "คุณยังไม่ได้ติดตั้ง \"ปลั๊กอินการรักษาความปลอดภัยบริการ\" หลังจากติดตั้งแล้ว คุณสามารถใช้ปลั๊กอินเพื่อดำเนินการชำระเงินให้เสร็จสิ้นและเพิ่มความปลอดภัยในการชำระเงินของคุณ";
		public static String vivo_service_plugin_install_tips = "เคล็ดลับ: การติดตั้งนี้ไม่ใช้การรับส่งข้อมูล";
		public static String vivo_service_plugin_install_title = "ติดตั้ง";
		public static String vivo_common_loading_text = "กำลังดำเนินการ โปรดรอสักครู่…";
		public static String vivo_service_plugin_install_error = "ข้อผิดพลาดภายใน";
		public static String vivo_service_plugin_specified_version_install_message = "คุณยังไม่ได้ติดตั้ง \"ปลั๊กอินการรักษาความปลอดภัยบริการ v1.3\" หลังจากติดตั้งแล้ว คุณสามารถใช้ปลั๊กอินเพื่อดำเนินการชำระเงินให้เสร็จสิ้นและเพิ่มความปลอดภัยในการชำระเงินของคุณ";

	}

	/**
	 * Hindi texts, selected when the language code is "hi".
	 */
	public static class string_hi {

		public static String vivo_permission_deny_content = "\"सेवा सुरक्षा प्लग-इन\" द्वारा %s के उपयोग को अक्षम करें। आप \"सेटिंग्स\"> \"अधिक सेटिंग्स \"> \"ऐप्स\" में उस अनुमति को सक्षम कर सकते हैं।";
		public static String vivo_permission_deny_title = "अनुमति का अनुरोध";
		/**
		 * Written with Unicode escapes, which Java source treats the same as literal characters,
		 * so the lookup behaves exactly as for the other fields.
		 */
		public static String vivo_permission_read_phone_state = "\u095e\u094b\u0928";
		public static String vivo_permission_get_accounts = "संपर्क";
		public static String vivo_permission_deny_ok = "सेटिंग्स";
		public static String vivo_permission_deny_cancel = "रद्द करें";
		public static String vivo_permission_access_storage_toast = "संग्रहण अनुमतियां आवश्यक है. कृपया सेटिंग अपडेट करें";

		public static String vivo_permission_write_external_storage = "संग्रहण में";
		public static String vivo_service_plugin_install_cancle = "रद्द करें";
		public static String vivo_service_plugin_install_sure = "इंस्टॉल करें";
		public static String vivo_service_plugin_install_message = "आपने \"सेवा सुरक्षा प्लग-इन\" इंस्टॉल नहीं किया है। इसके इंस्टॉल हो जाने के बाद, आप इसे भुगतानों को पूरा करने व अपनी भुगतान सुरक्षा सुनिश्चित करने में उपयोग कर सकते हैं।";
		public static String vivo_service_plugin_install_tips = "युक्तियाँ: यह इस्टॉलेशन डेटा ट्रैफिक उपयोग नहीं करता है";
		public static String vivo_service_plugin_install_title = "इंस्टॉल करें";
		public static String vivo_common_loading_text = "प्रोसेस हो रहा है, कृपया प्रतीक्षा करें…";
		public static String vivo_service_plugin_install_error = "आन्तरिक त्रुटि";
		public static String vivo_service_plugin_specified_version_install_message = "आपने \"सेवा सुरक्षा प्लग-इन v1.3\" इंस्टॉल नहीं किया है। इसके इंस्टॉल हो जाने के बाद, आप इसे भुगतानों को पूरा करने व अपनी भुगतान सुरक्षा सुनिश्चित करने में उपयोग कर सकते हैं।";

	}
		
	/**
	 * Malay texts, selected when the language code is "ms".
	 */
	public static class string_ms {

		public static String vivo_permission_deny_content = "Kebenaran pemalam keselamatan perkhidmatan untuk menggunakan %s telah dinyahdayakan. Anda boleh mendayakan kebenaran dalam Tetapan > Tetapan Selebihnya > Aplikasi";
		public static String vivo_permission_deny_title = "Permintaan pengizinan";
		public static String vivo_permission_read_phone_state = "Telefon";
		public static String vivo_permission_get_accounts = "Kenalan";
		public static String vivo_permission_deny_ok = "Tetapan";
		public static String vivo_permission_deny_cancel = "Batal";
		public static String vivo_permission_access_storage_toast = "Kebenaran storan diperlukan. Sila kemas kini tetapan";
		public static String vivo_permission_write_external_storage = "Storan luaran";
		public static String vivo_service_plugin_install_cancle = "Batal";
		public static String vivo_service_plugin_install_sure = "Pasang";
		public static String vivo_service_plugin_install_message = "Anda belum memasang \"pemalam keselamatan perkhidmatan\". Selepas ia dipasang, anda boleh menggunakan ia untuk melengkapkan pembayaran dan memastikan keselamatan pembayaran anda";
		public static String vivo_service_plugin_install_tips = "Tip: Pemasangan ini tidak menggunakan trafik data";
		public static String vivo_service_plugin_install_title = "Pasang";
		public static String vivo_common_loading_text = "Memproses, sila tunggu…";
		public static String vivo_service_plugin_install_error = "Ralat dalaman";
		public static String vivo_service_plugin_specified_version_install_message = "Anda belum memasang \"pemalam keselamatan perkhidmatan v1.3\". Selepas ia dipasang, anda boleh menggunakan ia untuk melengkapkan pembayaran dan memastikan keselamatan pembayaran anda";
	}
	
	/**
	 * Tagalog texts, selected when the language code is "tl".
	 */
	public static class string_tl {

		public static String vivo_permission_deny_content = "Ang pahintulot para sa plugin ng seguridad ng mga serbisyo ng na gamitin ang %s ay na-disable. Mae-enable mo ang pahintulot sa Mga Setting > Higit Pang Setting > Mga App";
		public static String vivo_permission_deny_title = "Kahilingan sa pahintulot";
		public static String vivo_permission_read_phone_state = "Telepono";
		public static String vivo_permission_get_accounts = "Contact";
		public static String vivo_permission_deny_ok = "Mga setting";
		public static String vivo_permission_deny_cancel = "Kanselahin";
		public static String vivo_permission_access_storage_toast = "Kinakailangan ang mga pahintulot sa storage. Paki-update ang mga setting";
		public static String vivo_permission_write_external_storage = "External na storage";
		public static String vivo_service_plugin_install_cancle = "Kanselahin";
		public static String vivo_service_plugin_install_sure = "I-install";
		public static String vivo_service_plugin_install_message = "Hindi mo pa nai-install ang \"plug-in ng seguridad ng mga serbisyo ng\". Pagkatapos itong i-install, magagamit mo ito para sa pagkumpleto ng mga pagbabayad at pagtiyak sa seguridad ng iyong pagbabayad";
		public static String vivo_service_plugin_install_tips = "Tip: Hindi kumokonsumo ng trapiko sa data ang pag-install na ito";
		public static String vivo_service_plugin_install_title = "I-install";
		public static String vivo_common_loading_text = "Pino-proseso, mangyaring maghintay…";
		public static String vivo_service_plugin_install_error = "Panloob na error";
		public static String vivo_service_plugin_specified_version_install_message = "Hindi mo pa nai-install ang \"plug-in ng seguridad ng mga serbisyo ng v1.3\". Pagkatapos itong i-install, magagamit mo ito para sa pagkumpleto ng mga pagbabayad at pagtiyak sa seguridad ng iyong pagbabayad";
	}

	
	/**
	 * Key constants to pass to getString; each value is the name of a field present in all seven
	 * holders. For example, with default locale ms_MY, getString(VIVO_PERMISSION_DENY_TITLE) reads
	 * string_ms and returns "Permintaan pengizinan".
	 */
	public static final String VIVO_PERMISSION_DENY_CONTENT = "vivo_permission_deny_content";
	public static final String VIVO_PERMISSION_DENY_TITLE = "vivo_permission_deny_title";
	public static final String VIVO_PERMISSION_READ_PHONE_STATE = "vivo_permission_read_phone_state";
	public static final String VIVO_PERMISSION_DENY_OK = "vivo_permission_deny_ok";
	public static final String VIVO_PERMISSION_DENY_CANCEL = "vivo_permission_deny_cancel";
	public static final String VIVO_PERMISSION_ACCESS_STORAGE_TOAST = "vivo_permission_access_storage_toast";

	/**
	 * Like VIVO_PERMISSION_READ_PHONE_STATE and VIVO_PERMISSION_GET_ACCOUNTS, this resolves to a
	 * short permission label rather than a full sentence.
	 */
	public static final String VIVO_PERMISSION_WRITE_EXTERNAL_STORAGE = "vivo_permission_write_external_storage";
	public static final String VIVO_PERMISSION_GET_ACCOUNTS = "vivo_permission_get_accounts";

	/**
	 * Value carries the same "cancle" spelling as the holder fields; correcting it requires
	 * renaming the field in all seven holders too.
	 */
	public static final String VIVO_SERVICE_PLUGIN_INSTALL_CANCLE = "vivo_service_plugin_install_cancle";
	public static final String VIVO_SERVICE_PLUGIN_INSTALL_SURE = "vivo_service_plugin_install_sure";
	public static final String VIVO_SERVICE_PLUGIN_INSTALL_MESSAGE = "vivo_service_plugin_install_message";
	public static final String VIVO_SERVICE_PLUGIN_INSTALL_TIPS = "vivo_service_plugin_install_tips";
	public static final String VIVO_SERVICE_PLUGIN_INSTALL_TITLE = "vivo_service_plugin_install_title";
	/**
	 * Resolves to the processing/please-wait text, which is not tied to the install dialog despite
	 * sharing the table.
	 */
	public static final String VIVO_COMMON_LOADING_TEXT = "vivo_common_loading_text";
	public static final String VIVO_SERVICE_PLUGIN_INSTALL_ERROR="vivo_service_plugin_install_error";
	/**
	 * Adding a key means adding a constant here and a field with that exact name to every holder;
	 * otherwise languages lacking the field return "".
	 */
	public static final String VIVO_SERVICE_PLUGIN_SPECIFIED_VERSION_INSTALL_MESSAGE = "vivo_service_plugin_specified_version_install_message";

}
