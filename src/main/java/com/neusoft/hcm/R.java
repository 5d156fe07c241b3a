package com.neusoft.hcm;

public final class R {
    public static final class anim {
        public static final int interpolator_cycle=0x7f040000;
        public static final int loading=0x7f040001;
        public static final int shake=0x7f040002;
        public static final int shake_x=0x7f040003;
        public static final int shake_y=0x7f040004;
    }
    public static final class attr {
        public static final int arrowGreenUp=0x7f010007;
        public static final int arrowRedUp=0x7f010008;
        public static final int aspect=0x7f010000;
        public static final int btnNormal=0x7f010002;
        public static final int btnTouched=0x7f010003;
        public static final int circleGreen=0x7f010005;
        public static final int circleNormal=0x7f010004;
        public static final int circleRed=0x7f010006;
        public static final int line=0x7f010001;
    }
    public static final class color {
        public static final int app_color=0x7f060006;
        public static final int app_gray=0x7f060002;
        public static final int color_hei_8=0x7f060001;
        public static final int gesture_background=0x7f060000;
        public static final int line_color=0x7f060007;
        public static final int text_dark_gray=0x7f060005;
        public static final int text_exit=0x7f060004;
        public static final int txl_title_color=0x7f060008;
        public static final int white=0x7f060003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
        public static final int dimen10=0x7f070003;
        public static final int dimen12=0x7f070004;
        public static final int dimen120=0x7f070012;
        public static final int dimen14=0x7f070005;
        public static final int dimen15=0x7f070006;
        public static final int dimen16=0x7f070007;
        public static final int dimen18=0x7f070008;
        public static final int dimen20=0x7f070009;
        public static final int dimen22=0x7f07000a;
        public static final int dimen25=0x7f07000b;
        public static final int dimen30=0x7f07000c;
        public static final int dimen39=0x7f07000d;
        public static final int dimen40=0x7f07000e;
        public static final int dimen5=0x7f070002;
        public static final int dimen50=0x7f07000f;
        public static final int dimen60=0x7f070010;
        public static final int dimen80=0x7f070011;
    }
    public static final class drawable {
        public static final int android_list_idex=0x7f020000;
        public static final int appicon=0x7f020001;
        public static final int application_bg_welcome=0x7f020002;
        public static final int background_corners=0x7f020003;
        public static final int card_avatar=0x7f020004;
        public static final int common_btn_green=0x7f020005;
        public static final int common_btn_red=0x7f020006;
        public static final int gesture_create_grid_bg=0x7f020007;
        public static final int gesture_create_grid_selected=0x7f020008;
        public static final int gesture_guide_pic=0x7f020009;
        public static final int gesture_pattern_item_bg=0x7f02000a;
        public static final int gesture_pattern_selected=0x7f02000b;
        public static final int gesture_pattern_selected_wrong=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int left_imageview=0x7f02000e;
        public static final int loading1=0x7f02000f;
        public static final int loading2=0x7f020010;
        public static final int loading3=0x7f020011;
        public static final int loading4=0x7f020012;
        public static final int loading5=0x7f020013;
        public static final int loading6=0x7f020014;
        public static final int loading7=0x7f020015;
        public static final int login_bg=0x7f020016;
        public static final int login_default_avatar=0x7f020017;
        public static final int logo=0x7f020018;
        public static final int more_acitivity_item_selector_circle_corners=0x7f020019;
        public static final int more_acitivity_item_selector_top_corners=0x7f02001a;
        public static final int more_activity_item_selector_bottom_corners=0x7f02001b;
        public static final int more_activity_item_selector_no_corners=0x7f02001c;
        public static final int more_top_bg=0x7f02001d;
        public static final int scrollbar_handle_vertical=0x7f02001e;
        public static final int selector_toggle=0x7f02001f;
        public static final int skin_color_button=0x7f020020;
        public static final int skin_common_btn_green_disable=0x7f020021;
        public static final int skin_common_btn_green_normal=0x7f020022;
        public static final int skin_common_btn_green_pressed=0x7f020023;
        public static final int skin_common_btn_red_disabled=0x7f020024;
        public static final int skin_common_btn_red_pressed=0x7f020025;
        public static final int skin_common_btn_red_unpressed=0x7f020026;
        public static final int sumsun_03=0x7f020027;
        public static final int switch_in_hide=0x7f020028;
        public static final int switch_in_show=0x7f020029;
        public static final int trans=0x7f02002c;
        public static final int welcome_activity_bg=0x7f02002a;
        public static final int welcome_bg=0x7f02002b;
    }
    public static final class id {
        public static final int LoginuserName=0x7f050013;
        public static final int SettingText=0x7f050008;
        public static final int action_settings=0x7f050047;
        public static final int btn=0x7f050040;
        public static final int btnLayout=0x7f05003f;
        public static final int btnText=0x7f050041;
        public static final int btn_exit=0x7f050010;
        public static final int changeUser=0x7f050018;
        public static final int current_user=0x7f05000e;
        public static final int description=0x7f050043;
        public static final int dologin=0x7f050007;
        public static final int editAccount=0x7f050005;
        public static final int editPasswords=0x7f050006;
        public static final int feedBackRelativeLayout=0x7f050015;
        public static final int gesturepwd_creat_gap1=0x7f050023;
        public static final int gesturepwd_creat_gap2=0x7f05002e;
        public static final int gesturepwd_creat_gap3=0x7f050030;
        public static final int gesturepwd_creat_gap4=0x7f050032;
        public static final int gesturepwd_create_lockview=0x7f050031;
        public static final int gesturepwd_create_text=0x7f05002f;
        public static final int gesturepwd_guide_btn=0x7f050036;
        public static final int gesturepwd_guide_text=0x7f050035;
        public static final int gesturepwd_root=0x7f050037;
        public static final int gesturepwd_setting_preview=0x7f050024;
        public static final int gesturepwd_setting_preview_0=0x7f050025;
        public static final int gesturepwd_setting_preview_1=0x7f050026;
        public static final int gesturepwd_setting_preview_2=0x7f050027;
        public static final int gesturepwd_setting_preview_3=0x7f050028;
        public static final int gesturepwd_setting_preview_4=0x7f050029;
        public static final int gesturepwd_setting_preview_5=0x7f05002a;
        public static final int gesturepwd_setting_preview_6=0x7f05002b;
        public static final int gesturepwd_setting_preview_7=0x7f05002c;
        public static final int gesturepwd_setting_preview_8=0x7f05002d;
        public static final int gesturepwd_unlock_face=0x7f050038;
        public static final int gesturepwd_unlock_failtip=0x7f05003a;
        public static final int gesturepwd_unlock_forget=0x7f05003c;
        public static final int gesturepwd_unlock_lockview=0x7f05003b;
        public static final int gesturepwd_unlock_switch=0x7f05003d;
        public static final int gesturepwd_unlock_text=0x7f050039;
        public static final int hcmWebView=0x7f05001d;
        public static final int id_indicator=0x7f050009;
        public static final int id_more_scrollview=0x7f05000b;
        public static final int id_pager=0x7f05000a;
        public static final int input_CheckBox=0x7f050021;
        public static final int input_EditAddress=0x7f05001e;
        public static final int input_EditPath=0x7f050020;
        public static final int input_EditProt=0x7f05001f;
        public static final int input_EditSafe=0x7f050022;
        public static final int isDownload=0x7f050011;
        public static final int isLockPattern=0x7f050014;
        public static final int isStartAnimation=0x7f050012;
        public static final int layout=0x7f05003e;
        public static final int leftButton=0x7f05001a;
        public static final int loadingImageView=0x7f050046;
        public static final int lockHeight=0x7f050002;
        public static final int lockWidth=0x7f050001;
        public static final int login=0x7f05000d;
        public static final int main_title=0x7f05000c;
        public static final int progress=0x7f050042;
        public static final int relativeLayoutTitle=0x7f050019;
        public static final int reset_btn=0x7f050033;
        public static final int rightButton=0x7f05001c;
        public static final int right_btn=0x7f050034;
        public static final int scrollview=0x7f050003;
        public static final int scrollview_content=0x7f050004;
        public static final int sectionContent=0x7f050045;
        public static final int sectionTitle=0x7f050044;
        public static final int square=0x7f050000;
        public static final int titleText=0x7f05001b;
        public static final int updateApk=0x7f050016;
        public static final int userName=0x7f05000f;
        public static final int versionCodeText=0x7f050017;
    }
    public static final class layout {
        public static final int activity_base=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_more=0x7f030003;
        public static final int activity_title=0x7f030004;
        public static final int activity_webview=0x7f030005;
        public static final int activity_webview_x5=0x7f030006;
        public static final int activity_welcome=0x7f030007;
        public static final int alert_set_prot=0x7f030008;
        public static final int gesturepassword_create=0x7f030009;
        public static final int gesturepassword_guide=0x7f03000a;
        public static final int gesturepassword_unlock=0x7f03000b;
        public static final int grid_item=0x7f03000c;
        public static final int progress=0x7f03000d;
        public static final int section_item=0x7f03000e;
        public static final int show_loading=0x7f03000f;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int PasswordsAlert=0x7f080004;
        public static final int accountAlert=0x7f080003;
        public static final int action_settings=0x7f080002;
        public static final int app_name=0x7f080000;
        public static final int gesture_password_guide_creat_btn=0x7f08001d;
        public static final int gesture_password_guide_text=0x7f08001c;
        public static final int hello_world=0x7f080001;
        public static final int lockpattern_confirm_button_text=0x7f080013;
        public static final int lockpattern_continue_button_text=0x7f080012;
        public static final int lockpattern_need_to_confirm=0x7f080018;
        public static final int lockpattern_need_to_unlock_wrong=0x7f080019;
        public static final int lockpattern_pattern_confirmed_header=0x7f08001a;
        public static final int lockpattern_pattern_entered_header=0x7f080017;
        public static final int lockpattern_recording_incorrect_too_short=0x7f080016;
        public static final int lockpattern_recording_inprogress=0x7f08001b;
        public static final int lockpattern_recording_intro_header=0x7f080014;
        public static final int lockpattern_retry_button_text=0x7f080011;
        public static final int lockpattern_settings_help_how_to_record=0x7f080015;
        public static final int lockscreen_access_pattern_cell_added=0x7f08000f;
        public static final int lockscreen_access_pattern_cleared=0x7f08000e;
        public static final int lockscreen_access_pattern_detected=0x7f080010;
        public static final int lockscreen_access_pattern_start=0x7f08000d;
        public static final int login=0x7f080005;
        public static final int serviceAddress=0x7f080007;
        public static final int setserviceAddress=0x7f080008;
        public static final int setserviceBtn=0x7f08000c;
        public static final int setservicePath=0x7f08000a;
        public static final int setservicePort=0x7f080009;
        public static final int setserviceSafe=0x7f08000b;
        public static final int settings=0x7f080006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090001;
        public static final int AppTheme=0x7f090002;
        public static final int ButtonGreen=0x7f090003;
        public static final int ButtonRed=0x7f090004;
        public static final int GridTheme=0x7f090006;
        public static final int MoreBottomStyle=0x7f09000d;
        public static final int MoreLine=0x7f09000a;
        public static final int MoreMainLayoutStyle=0x7f090007;
        public static final int MoreNormalStyle=0x7f09000b;
        public static final int MoreRightIconStyle=0x7f09000e;
        public static final int MoreTextStyle=0x7f090009;
        public static final int MoreTopStyle=0x7f090008;
        public static final int NoTitle=0x7f09000f;
        public static final int ScrollViewTheme=0x7f090005;
        public static final int ToggleButtonStyle=0x7f09000c;
        public static final int loadingDialog=0x7f090000;
    }
    public static final class styleable {
        public static final int[] LockPatternView={
        	0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
        	0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
        	0x7f010008
        };
        public static final int LockPatternView_arrowGreenUp=7;
        public static final int LockPatternView_arrowRedUp=8;
        public static final int LockPatternView_aspect=0;
        public static final int LockPatternView_btnNormal=2;
        public static final int LockPatternView_btnTouched=3;
        public static final int LockPatternView_circleGreen=5;
        public static final int LockPatternView_circleNormal=4;
        public static final int LockPatternView_circleRed=6;
        public static final int LockPatternView_line=1;
    }
}
