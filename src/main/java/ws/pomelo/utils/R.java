package ws.pomelo.utils;

public final class R {
    public static final class color {
        public static final int AliceBlue=0x7f06003c;
        public static final int AntiqueWhite=0x7f060032;
        public static final int Aqua=0x7f06008c;
        public static final int Aquamarine=0x7f060071;
        public static final int Azure=0x7f06003a;
        public static final int Beige=0x7f060037;
        public static final int Bisque=0x7f06001d;
        public static final int Black=0x7f06009b;
        public static final int BlanchedAlmond=0x7f06001b;
        public static final int Blue=0x7f060097;
        public static final int BlueViolet=0x7f06006a;
        public static final int Brown=0x7f06005e;
        public static final int BurlyWood=0x7f060044;
        public static final int CadetBlue=0x7f06007c;
        public static final int Chartreuse=0x7f060072;
        public static final int Chocolate=0x7f06004e;
        public static final int Coral=0x7f060027;
        public static final int CornflowerBlue=0x7f06007b;
        public static final int Cornsilk=0x7f060017;
        public static final int Crimson=0x7f060047;
        public static final int Cyan=0x7f06008d;
        public static final int DarkBlue=0x7f060099;
        public static final int DarkCyan=0x7f060093;
        public static final int DarkGoldenrod=0x7f060056;
        public static final int DarkGray=0x7f06005d;
        public static final int DarkGreen=0x7f060096;
        public static final int DarkKhaki=0x7f060053;
        public static final int DarkMagenta=0x7f060068;
        public static final int DarkOliveGreen=0x7f06007d;
        public static final int DarkOrange=0x7f060026;
        public static final int DarkOrchid=0x7f060061;
        public static final int DarkRed=0x7f060069;
        public static final int DarkSalmon=0x7f060041;
        public static final int DarkSeaGreen=0x7f060066;
        public static final int DarkSlateBlue=0x7f060080;
        public static final int DarkSlateGray=0x7f060086;
        public static final int DarkTurquoise=0x7f060091;
        public static final int DarkViolet=0x7f060063;
        public static final int DeepPink=0x7f06002b;
        public static final int DeepSkyBlue=0x7f060092;
        public static final int DimGray=0x7f060079;
        public static final int DodgerBlue=0x7f06008a;
        public static final int FireBrick=0x7f060057;
        public static final int FloralWhite=0x7f060015;
        public static final int ForestGreen=0x7f060088;
        public static final int Fuchsia=0x7f06002c;
        public static final int Gainsboro=0x7f060046;
        public static final int GhostWhite=0x7f060034;
        public static final int Gold=0x7f060021;
        public static final int Goldenrod=0x7f060049;
        public static final int Gray=0x7f06006d;
        public static final int Green=0x7f060095;
        public static final int GreenYellow=0x7f06005b;
        public static final int Honeydew=0x7f06003b;
        public static final int HotPink=0x7f060028;
        public static final int IndianRed=0x7f060050;
        public static final int Indigo=0x7f06007e;
        public static final int Ivory=0x7f060011;
        public static final int Khaki=0x7f06003d;
        public static final int Lavender=0x7f060042;
        public static final int LavenderBlush=0x7f060019;
        public static final int LawnGreen=0x7f060073;
        public static final int LemonChiffon=0x7f060016;
        public static final int LightBlue=0x7f06005c;
        public static final int LightCoral=0x7f06003e;
        public static final int LightCyan=0x7f060043;
        public static final int LightGoldenrodYellow=0x7f060030;
        public static final int LightGreen=0x7f060065;
        public static final int LightGrey=0x7f06004c;
        public static final int LightPink=0x7f060023;
        public static final int LightSalmon=0x7f060025;
        public static final int LightSeaGreen=0x7f060089;
        public static final int LightSkyBlue=0x7f06006b;
        public static final int LightSlateGray=0x7f060075;
        public static final int LightSteelBlue=0x7f060059;
        public static final int LightYellow=0x7f060012;
        public static final int Lime=0x7f06008f;
        public static final int LimeGreen=0x7f060085;
        public static final int Linen=0x7f060031;
        public static final int Lollipop_notification=0x7f06009c;
        public static final int Magenta=0x7f06002d;
        public static final int Maroon=0x7f060070;
        public static final int MediumAquamarine=0x7f06007a;
        public static final int MediumBlue=0x7f060098;
        public static final int MediumOrchid=0x7f060055;
        public static final int MediumPurple=0x7f060064;
        public static final int MediumSeaGreen=0x7f060084;
        public static final int MediumSlateBlue=0x7f060074;
        public static final int MediumSpringGreen=0x7f060090;
        public static final int MediumTurquoise=0x7f06007f;
        public static final int MediumVioletRed=0x7f060051;
        public static final int MidnightBlue=0x7f06008b;
        public static final int MintCream=0x7f060035;
        public static final int MistyRose=0x7f06001c;
        public static final int Moccasin=0x7f06001e;
        public static final int NavajoWhite=0x7f06001f;
        public static final int Navy=0x7f06009a;
        public static final int OldLace=0x7f06002f;
        public static final int Olive=0x7f06006e;
        public static final int OliveDrab=0x7f060077;
        public static final int Orange=0x7f060024;
        public static final int OrangeRed=0x7f06002a;
        public static final int Orchid=0x7f06004a;
        public static final int PaleGoldenrod=0x7f06003f;
        public static final int PaleGreen=0x7f060062;
        public static final int PaleTurquoise=0x7f06005a;
        public static final int PaleVioletRed=0x7f060048;
        public static final int PapayaWhip=0x7f06001a;
        public static final int PeachPuff=0x7f060020;
        public static final int Peru=0x7f06004f;
        public static final int Pink=0x7f060022;
        public static final int Plum=0x7f060045;
        public static final int PowderBlue=0x7f060058;
        public static final int Purple=0x7f06006f;
        public static final int Red=0x7f06002e;
        public static final int RosyBrown=0x7f060054;
        public static final int RoyalBlue=0x7f060082;
        public static final int SaddleBrown=0x7f060067;
        public static final int Salmon=0x7f060033;
        public static final int SandyBrown=0x7f060039;
        public static final int SeaGreen=0x7f060087;
        public static final int Seashell=0x7f060018;
        public static final int Sienna=0x7f06005f;
        public static final int Silver=0x7f060052;
        public static final int SkyBlue=0x7f06006c;
        public static final int SlateBlue=0x7f060078;
        public static final int SlateGray=0x7f060076;
        public static final int Snow=0x7f060014;
        public static final int SpringGreen=0x7f06008e;
        public static final int SteelBlue=0x7f060081;
        public static final int Tan=0x7f06004d;
        public static final int Teal=0x7f060094;
        public static final int Thistle=0x7f06004b;
        public static final int Tomato=0x7f060029;
        public static final int Turquoise=0x7f060083;
        public static final int Violet=0x7f060040;
        public static final int Wheat=0x7f060038;
        public static final int White=0x7f060010;
        public static final int WhiteSmoke=0x7f060036;
        public static final int Yellow=0x7f060013;
        public static final int YellowGreen=0x7f060060;
        public static final int aqua=0x7f060009;
        public static final int black=0x7f06000f;
        public static final int blue=0x7f06000d;
        public static final int fuchsia=0x7f060002;
        public static final int gray=0x7f060005;
        public static final int green=0x7f06000c;
        public static final int lime=0x7f06000a;
        public static final int maroon=0x7f060008;
        public static final int navy=0x7f06000e;
        public static final int olive=0x7f060006;
        public static final int purple=0x7f060007;
        public static final int red=0x7f060003;
        public static final int silver=0x7f060004;
        public static final int teal=0x7f06000b;
        public static final int white=0x7f060000;
        public static final int yellow=0x7f060001;
    }
    public static final class drawable {

        public static final int add=0x7f020057;    	

        public static final int ic_go=0x7f020072;    	

        public static final int ic_launcher=0x7f020073;

        public static final int ic_star=0x7f02007a;

        public static final int ic_stub=0x7f02007c;

        public static final int laoding_200=0x7f020087;

        public static final int loading=0x7f020088;

        public static final int marker=0x7f020089;

        public static final int pomelo=0x7f020093;

        public static final int shadow=0x7f020096;

        public static final int shadow2=0x7f020097;

        public static final int shadow3=0x7f020098;
    }

    public static final class string {
        public static final int app_name=0x7f080000;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }

    public static final class layout {
        public static final int copy_of_ws_pomelo_utils_row_adapter_main_list=0x7f03001b;

        public static final int layout_map=0x7f030027;

        public static final int row_adapter_main_list=0x7f03002f;
        public static final int ws_pomelo_utils_datetimepicker=0x7f030038;
        public static final int ws_pomelo_utils_layout_purchase=0x7f030039;
        public static final int ws_pomelo_utils_row_adapter_main_list=0x7f03003a;
        public static final int ws_pomelo_utils_row_adapter_simple=0x7f03003b;
        public static final int ws_pomelo_utils_weekdatetimepicker=0x7f03003c;
    }

    public static final class menu {
        public static final int menu_maps=0x7f0e0002;
    }

    public static final class id {
        public static final int map=0x7f070096;
        public static final int drag=0x7f070097;
        public static final int linearLayout1=0x7f070098;
        public static final int linearLayout11=0x7f070099;
        public static final int radius_tw=0x7f07009a;
        public static final int radius_sb=0x7f07009b;
        public static final int iw=0x7f07009c;
        public static final int screen_main=0x7f070061;
        public static final int textView1=0x7f07005a;
        public static final int click_remove=0x7f070001;
        public static final int linearLayout2=0x7f0700ce;
        public static final int lay_goto=0x7f070059;
        public static final int datePicker1=0x7f0700c5;
        public static final int timePicker1=0x7f0700c6;
        public static final int line1=0x7f0700c7;
        public static final int line2=0x7f0700c8;
        public static final int line3=0x7f0700c9;
        public static final int line4=0x7f0700ca;
        public static final int line5=0x7f0700cb;
        public static final int tw0=0x7f0700cd;
        public static final int iw0=0x7f0700cc;
        public static final int cb0=0x7f0700cf;
        public static final int cb1=0x7f0700d0;
        public static final int cb2=0x7f0700d1;
        public static final int cb3=0x7f0700d2;
        public static final int cb4=0x7f0700d3;
        public static final int cb5=0x7f0700d4;
        public static final int cb6=0x7f0700d5;
        public static final int save=0x7f0700d8;
        public static final int switch_view=0x7f0700d9;
        public static final int drag_handle=0x7f070000;
        public static final int go_to=0x7f070002;
        public static final int selected=0x7f070051;
        public static final int row_lay=0x7f070050;
        public static final int row_inn_lay=0x7f070052;
        public static final int labelo=0x7f070053;
        public static final int label4=0x7f070054;
        public static final int star4=0x7f070055;
        public static final int label2=0x7f070056;
        public static final int label3=0x7f070057;
        public static final int star=0x7f070058;
    }
}
