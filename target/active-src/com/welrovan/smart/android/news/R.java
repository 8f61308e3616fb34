package com.welrovan.smart.android.news;

public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static int colorPrimary = 2131099738;
        public static int colorPrimaryDark = 2131099739;
        public static int color_bg_white = 2131099741;
        public static int feed_header_text = 2131099795;
        public static int holder_user_news_date = 2131099826;
        public static int holder_user_news_publisher = 2131099827;
        public static int holder_user_news_title = 2131099828;
        public static int material_blue_500 = 2131099863;
        public static int ss = 2131099994;
    }
    public static final class dimen {
        private dimen() {
        }
        public static int fab_elevation_lollipop = 2131165400;
        public static int fab_press_translation_z = 2131165402;
        public static int fab_shadow_size = 2131165403;
        public static int fab_size_mini = 2131165404;
        public static int fab_size_normal = 2131165405;
        public static int holder_news_card_image = 2131165468;
        public static int holder_news_margin_content = 2131165469;
        public static int holder_news_margin_horizontal = 2131165470;
        public static int holder_news_margin_top_first = 2131165471;
        public static int holder_news_padding_content = 2131165472;
    }
    public static final class drawable {
        private drawable(){
        }
        public static int fab_press_elevation = 2131231176;
        public static int ic_fab_bg_shadow = 2131231266;
        public static int ic_fab_bg_shadow_mini = 2131231267;
        public static int ic_mt_arrow = 2131231291;
        public static int ic_mt_game = 2131231292;
        public static int ic_mt_news = 2131231293;
        public static int ic_mt_search = 2131231294;
        public static int ic_mt_setting = 2131231295;
        public static int ic_mt_trending = 2131231296;
        public static int ic_view_as_list = 2131231407;
        public static int layer_progress = 2131231446;
        public static int rounded_news_first = 2131231538;
        public static int rounded_news_other = 2131231539;
        public static int rounded_search_bg = 2131231540;
        public static int rounded_trending_bg = 2131231541;
    }
    public static final class id {
        private id() {
        }
        public static int btn_open_settings = 2131296495;
        public static int btn_reload = 2131296501;
        public static int container = 2131296609;
        public static int dateTextView = 2131296633;
        public static int descTextView = 2131296645;
        public static int fab_gamezop_banner = 2131296745;
        public static int fab_to_game = 2131296747;
        public static int flow_tag_layout = 2131296761;
        public static int frame_in_taboola = 2131296778;
        public static int header_feed = 2131296802;
        public static int mt_searchbar = 2131297186;
        public static int newsImageView = 2131297202;
        public static int promotedTextView = 2131297313;
        public static int publisherTextView = 2131297314;
        public static int recyclerView = 2131297328;
        public static int recycler_news = 2131297337;
        public static int scroll_news = 2131297368;
        public static int taboola_view = 2131297493;
        public static int titleTextView = 2131297537;
        public static int trending = 2131297554;
    }
    public static final class layout {
        private layout(){

        }
        public static int feed_taboola_item = 2131493008;
        public static int holder_content_empty = 2131493044;
        public static int holder_content_header = 2131493045;
        public static int holder_content_loading = 2131493046;
        public static int holder_content_loading_more = 2131493047;
        public static int holder_content_news = 2131493048;
        public static int holder_content_news_ct = 2131493049;
        public static int holder_content_news_first = 2131493050;
        public static int holder_content_news_first_ct = 2131493051;
        public static int holder_content_taboola = 2131493052;
        public static int include_layout_news = 2131493061;
        public static int include_layout_trending = 2131493063;
        public static int layout_news = 2131493096;
        public static int layout_news_list = 2131493097;
        public static int layout_news_no_web = 2131493098;
    }
}
