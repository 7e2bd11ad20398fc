package com.taltato.stocks;

public final class R {
    public static final class color {
        public static final int bg_black = 0x7f070001;
        public static final int surface_dark = 0x7f070006;
        public static final int surface_card = 0x7f070005;
        public static final int text_primary = 0x7f070007;
        public static final int text_secondary = 0x7f070008;
        public static final int accent_red = 0x7f070000;
        public static final int gain_green = 0x7f070003;
        public static final int loss_red = 0x7f070004;
        public static final int border_subtle = 0x7f070002;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020003;
        public static final int btn_red = 0x7f020001;
        public static final int btn_dark = 0x7f020000;
        public static final int card_bg = 0x7f020002;
        public static final int pill_gain = 0x7f020005;
        public static final int pill_loss = 0x7f020006;
        public static final int pill_flat = 0x7f020004;
        public static final int widget_bg = 0x7f020007;
    }

    public static final class id {
        public static final int spinner_watchlists = 0x7f03000f;
        public static final int btn_set_widget = 0x7f030006;
        public static final int btn_delete_list = 0x7f030001;
        public static final int input_ticker = 0x7f030009;
        public static final int btn_add_ticker = 0x7f030000;
        public static final int txt_status = 0x7f030010;
        public static final int btn_refresh = 0x7f030004;
        public static final int btn_new_list = 0x7f030003;
        public static final int list_tickers = 0x7f03000a;
        public static final int empty_view = 0x7f030008;
        public static final int row_symbol = 0x7f03000e;
        public static final int row_name = 0x7f03000c;
        public static final int row_price = 0x7f03000d;
        public static final int row_change = 0x7f03000b;
        public static final int btn_up = 0x7f030007;
        public static final int btn_down = 0x7f030002;
        public static final int btn_remove = 0x7f030005;
        public static final int widget_header = 0x7f030013;
        public static final int widget_list = 0x7f030018;
        public static final int widget_empty = 0x7f030012;
        public static final int widget_title = 0x7f03001a;
        public static final int widget_updated = 0x7f03001b;
        public static final int widget_refresh_btn = 0x7f030019;
        public static final int widget_edit_btn = 0x7f030011;
        public static final int widget_item_root = 0x7f030016;
        public static final int widget_item_symbol = 0x7f030017;
        public static final int widget_item_price = 0x7f030015;
        public static final int widget_item_change = 0x7f030014;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int item_ticker = 0x7f040001;
        public static final int widget_stocks = 0x7f040003;
        public static final int widget_item = 0x7f040002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class xml {
        public static final int stock_widget_info = 0x7f060000;
    }
}
