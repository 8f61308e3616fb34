package com.welrovan.smart.android.beta.wallpaperpicker;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int wallpapers=2130903061;
    }
    public static final class bool {
        private bool() {}
        public static int allow_rotation=2131034114;
        public static int center_crop=2131034115;
    }
    public static final class color {
        private color() {}
        public static int wallpaper_picker_translucent_gray=2131100043;
    }
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin=2131165270;
        public static int activity_vertical_margin=2131165271;
        public static int wallpaperItemIconSize=2131165700;
        public static int wallpaperThumbnailHeight=2131165701;
        public static int wallpaperThumbnailWidth=2131165702;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_actionbar_accept=2131231207;
        public static int ic_images=2131231274;
        public static int ic_tick=2131231401;
        public static int single_wallpaper=2131231564;
        public static int single_wallpaper_thumb=2131231565;
        public static int tile_shadow_bottom=2131231611;
        public static int tile_shadow_top=2131231612;
        public static int wallpaper_tile_fg=2131231729;
    }
    public static final class id {
        private id() {}
        public static int cropView=2131296622;
        public static int layout_action=2131296990;
        public static int live_wallpaper_list=2131297144;
        public static int loading=2131297147;
        public static int master_wallpaper_list=2131297166;
        public static int menu_delete=2131297174;
        public static int overlay=2131297231;
        public static int set_wallpaper_button=2131297421;
        public static int third_party_dywallpaper_list=2131297529;
        public static int third_party_wallpaper_list=2131297530;
        public static int wallpaper_icon=2131297684;
        public static int wallpaper_image=2131297685;
        public static int wallpaper_item_label=2131297686;
        public static int wallpaper_list=2131297687;
        public static int wallpaper_root=2131297688;
        public static int wallpaper_scroll_container=2131297689;
        public static int wallpaper_strip=2131297690;
    }
    public static final class layout {
        private layout() {}
        public static int actionbar_set_wallpaper=2131492892;
        public static int profile_cropper=2131493175;
        public static int wallpaper_cropper=2131493215;
        public static int wallpaper_picker=2131493216;
        public static int wallpaper_picker_image_picker_item=2131493217;
        public static int wallpaper_picker_item=2131493218;
        public static int wallpaper_picker_live_wallpaper_item=2131493219;
        public static int wallpaper_picker_third_party_item=2131493220;
    }
    public static final class menu {
        private menu() {}
        public static int cab_delete_wallpapers=2131558402;
    }
    public static final class plurals {
        private plurals() {}
        public static int number_of_items_selected=2131689472;
    }
    public static final class string {
        private string() {}
        public static int announce_selection=2131820657;
        public static int image_load_fail=2131821192;
        public static int pick_image=2131821462;
        public static int title_activity_main=2131821840;
        public static int wallpaper_accessibility_name=2131822048;
        public static int wallpaper_delete=2131822051;
        public static int wallpaper_instructions=2131822052;
        public static int wallpaper_load_fail=2131822053;
    }
    public static final class style {
        private style() {}
        public static int ActionBarSetWallpaperStyle=2131886080;
        public static int Theme=2131886438;
        public static int Theme_WallpaperCropper=2131886464;
        public static int Theme_WallpaperPicker=2131886465;
    }
}
