package com.dalvonix.abstracthzwallpapers;

public final class R {
	public static final class string {
		public static final int clearhistoryrecords = 2131034135;
		public static final int clearimagecache = 2131034134;
		public static final int filter = 2131034133;
		public static final int menus = 2131034132;
		public static final int dirctory = 2131034136;
		public static final int upload_title = 2131034137;
		public static final int upload_licensed = 2131034138;
		public static final int email = 2131034139;
		public static final int upload_desc = 2131034140;
		public static final int upload_source_url = 2131034141;
		public static final int upload_tags = 2131034142;
		public static final int uploading = 2131034143;
		public static final int uploaderr = 2131034144;
		public static final int upload_button = 2131034145;
		public static final int tags_title = 2131034146;
		public static final int tags_choose_more = 2131034147;
		public static final int empty_folder = 2131034148;
		public static final int pic_size_error = 2131034149;
		public static final int email_error = 2131034150;
		public static final int tags_error = 2131034151;
		public static final int top_path = 2131034152;
		public static final int flinishapp = 2131034153;
		public static final int alert_ok = 2131034154;
		public static final int alert_cancel = 2131034155;
		public static final int loadmore = 2131034156;
		public static final int input_not_null = 2131034157;
		public static final int deletefilesucc = 2131034158;
		public static final int deletehistorysucc = 2131034159;
		public static final int firstpage = 2131034161;
		public static final int lastpage = 2131034160;
		public static final int check_sdcard = 2131034162;
		public static final int change_one = 2131034163;
		public static final int savepicing = 2131034164;
		public static final int setwallpapersing = 2131034165;
		public static final int save_success = 2131034166;
		public static final int save_faild = 2131034167;
		public static final int setwallsucc = 2131034168;
		public static final int setwallfaild = 2131034169;
		public static final int favorite_succ = 2131034170;
		public static final int favorite_fail = 2131034171;
		public static final int no_data = 2131034172;
		public static final int no_search_data = 2131034173;
		public static final int load_data = 2131034174;
		public static final int no_favorite_data = 2131034175;
		public static final int no_histroy_data = 2131034176;
		public static final int net_err_title = 2131034177;
		public static final int net_err = 2131034178;
		public static final int page = 2131034179;
		public static final int page_num = 2131034180;
		public static final int keyword_url = 2131034113;
		public static final int latest = 2131034121;
		public static final int popular = 2131034120;
		public static final int random = 2131034122;
		public static final int info = 2131034123;
		public static final int setting = 2131034124;
		public static final int more_app = 2131034125;
		public static final int search = 2131034126;
		public static final int history = 2131034128;
		public static final int upload = 2131034127;
		public static final int favorite = 2131034129;
		public static final int share = 2131034130;
		public static final int sure = 2131034131;
		public static final int useAdsense_url = 2131034112;
		public static final int category_url = 2131034114;
		public static final int app_name = 2131034115;
		public static final int app = 2131034116;
		public static final int default_url = 2131034117;
		public static final int adwhirl_key = 2131034118;
		public static final int log_status = 2131034119;
	}

	public static final class drawable {
		public static final int button_center_unselect = 2130837507;
		public static final int large_tiles_48 = 2130837525;
		public static final int button_right_radius_unselect = 2130837511;
		public static final int imageback = 2130837517;
		public static final int item_down_radius = 2130837520;
		public static final int icon = 2130837515;
		public static final int item_no_radius = 2130837523;
		public static final int item_up_radius = 2130837524;
		public static final int item_all_radius_4 = 2130837519;
		public static final int sdcard = 2130837527;
		public static final int gallery_item_selector = 2130837512;
		public static final int button_all_radius_unselect = 2130837505;
		public static final int main_bg = 2130837526;
		public static final int image_background = 2130837516;
		public static final int google_android_market = 2130837513;
		public static final int book = 2130837504;
		public static final int head_backgroud = 2130837514;
		public static final int button_left_radius_unselect = 2130837509;
		public static final int item_all_radius = 2130837518;
		public static final int item_gallery_back = 2130837521;
		public static final int button_center_select = 2130837506;
		public static final int button_right_radius_select = 2130837510;
		public static final int button_left_radius_select = 2130837508;
		public static final int item_gallery_select = 2130837522;
	}

	public static final class color {
		public static final int image_back = 2131099648;
		public static final int tags_back = 2131099649;
	}

	public static final class attr {
	}

	public static final class layout {
	public static final int wallpaperbox = 2130903049;
	public static final int upload = 2130903048;
	public static final int tagsitem = 2130903047;
	public static final int photoview = 2130903045;
	public static final int gallery_item = 2130903044;
	public static final int feedback = 2130903043;
	public static final int categorygroup = 2130903042;
	public static final int categorychild = 2130903041;
	public static final int alertview = 2130903040;
	public static final int settingview = 2130903046;
}

	public static final class id {
		public static final int press_load_category = 2131165251;
		public static final int categallery = 2131165249;
		public static final int view_tag_menus = 2131165247;
		public static final int btn_home = 2131165248;
		public static final int tagsview = 2131165246;
		public static final int btn_toggle_search = 2131165245;
		public static final int btn_page = 2131165243;
		public static final int btn_upload = 2131165244;
		public static final int loading = 2131165242;
		public static final int process3 = 2131165241;
		public static final int process2 = 2131165240;
		public static final int process1 = 2131165239;
		public static final int process0 = 2131165238;
		public static final int catelist = 2131165250;
		public static final int img2_3 = 2131165237;
		public static final int img2_2 = 2131165236;
		public static final int img2_1 = 2131165235;
		public static final int img2_0 = 2131165234;
		public static final int view2 = 2131165233;
		public static final int img1_3 = 2131165232;
		public static final int img1_2 = 2131165231;
		public static final int img1_1 = 2131165230;
		public static final int dirctory = 2131165212;
		public static final int upload_tags = 2131165217;
		public static final int img1_0 = 2131165229;
		public static final int view1 = 2131165228;
		public static final int searchtext = 2131165227;
		public static final int view_search = 2131165225;
		public static final int btn_search = 2131165226;
		public static final int btn_random = 2131165224;
		public static final int btn_popular = 2131165223;
		public static final int btn_tags = 2131165221;
		public static final int btn_latest = 2131165222;
		public static final int view_menus = 2131165220;
		public static final int viewFlipper = 2131165219;
		public static final int wallpaperbox = 2131165218;
		public static final int upload_desc = 2131165215;
		public static final int info = 2131165201;
		public static final int upload_source_url = 2131165216;
		public static final int operateview = 2131165200;
		public static final int email = 2131165214;
		public static final int wallpaper = 2131165202;
		public static final int save = 2131165203;
		public static final int upload_pic = 2131165213;
		public static final int share = 2131165204;
		public static final int favorite = 2131165205;
		public static final int process = 2131165206;
		public static final int clearimagecache = 2131165207;
		public static final int clearhistoryrecords = 2131165208;
		public static final int tags_icon = 2131165209;
		public static final int tags_check = 2131165210;
		public static final int tags_text = 2131165211;
		public static final int img2 = 2131165199;
		public static final int img1 = 2131165198;
		public static final int grouptext = 2131165194;
		public static final int child_text = 2131165193;
		public static final int child_icon = 2131165192;
		public static final int btn_ok = 2131165191;
		public static final int btn_cancel = 2131165190;
		public static final int message = 2131165189;
		public static final int menus = 2131165197;
		public static final int photoview = 2131165196;
		public static final int feedbackview = 2131165195;
		public static final int scroll = 2131165188;
		public static final int line1 = 2131165187;
		public static final int title = 2131165186;
		public static final int iconView = 2131165185;
		public static final int title_ll = 2131165184;
	}

	public static final class anim {
		public static final int push_left_out=2130968577;
		public static final int push_in_left=2130968576;
		public static final int push_right_in=2130968579;
		public static final int push_out_right=2130968578;
	}
}
