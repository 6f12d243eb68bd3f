package com.belbero.r2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int button=0x7f020001;
        public static final int downloadscreen=0x7f020002;
        public static final int facebook_icon=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int icon_powered_r2=0x7f020006;
        public static final int redrobotsplash=0x7f020007;
        public static final int textedit=0x7f020008;
    }
    public static final class id {
        public static final int InGameLayout=0x7f070008;
        public static final int OpenGLLayout=0x7f070009;
        public static final int OverlayLayout=0x7f07000a;
        public static final int WebView01=0x7f07000e;
        public static final int editText1=0x7f07000b;
        public static final int frameLayout1=0x7f070002;
        public static final int getusername_ok_button=0x7f070007;
        public static final int getusername_textbox=0x7f070006;
        public static final int imageView1=0x7f070001;
        public static final int imageView2=0x7f07000d;
        public static final int main_layout=0x7f07000c;
        public static final int textView1=0x7f070000;
        public static final int usernameErrorText1=0x7f070005;
        public static final int usernameTitle=0x7f070003;
        public static final int usernametextView1=0x7f070004;
    }
    public static final class layout {
        public static final int datadownloader=0x7f030000;
        public static final int getusername=0x7f030001;
        public static final int ingame=0x7f030002;
        public static final int main=0x7f030003;
        public static final int newlogin=0x7f030004;
        public static final int web_view=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int Theme_DialogNoTitle=0x7f060001;
        public static final int Theme_NoBackground=0x7f060000;
    }
    public static final class xml {
        public static final int cordova=0x7f040000;
        public static final int plugins=0x7f040001;
    }
}
