package com.jallanor;

public final class R {
	public static final class attr {
		public static final int adj_background=0x7f010026;
		public static final int adj_icon=0x7f010022;
		public static final int adj_summary_color=0x7f010025;
		public static final int adj_summary_text=0x7f010021;
		public static final int adj_theme=0x7f010023;
		public static final int adj_title_color=0x7f010024;
		public static final int adj_title_text=0x7f010020;
		public static final int dialog_background=0x7f01009f;
		public static final int dialog_theme=0x7f0100a0;
	}
	public static final class drawable {
		public static final int forward=0x7f0200d3;
		public static final int ic_launcher=0x7f0200f0;
	}
	public static final class id {
		public static final int adj_icon=0x7f0c0066;
		public static final int adjustment_contanier=0x7f0c0065;
		public static final int adjustment_main=0x7f0c0064;
		public static final int cancel=0x7f0c009c;
		public static final int content_container=0x7f0c009b;
		public static final int date=0x7f0c006e;
		public static final int main_container=0x7f0c0070;
		public static final int ok=0x7f0c009d;
		public static final int summary=0x7f0c0067;
		public static final int text=0x7f0c0087;
		public static final int time=0x7f0c006f;
		public static final int title=0x7f0c003d;
	}
	public static final class layout {
		public static final int adjustment=0x7f03001a;
		public static final int date_time_picker=0x7f03001f;
		public static final int single_list_item=0x7f030038;
		public static final int template_dialog=0x7f03003b;
	}
	public static final class string {
		public static final int app_name=0x7f050069;
		public static final int no_image=0x7f05006c;
	}
	public static final class styleable {
		public static final int[] Adjustment={
					0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
			0x7f010024, 0x7f010025, 0x7f010026
		};
		public static final int Adjustment_adj_background=6;
		public static final int Adjustment_adj_icon=2;
		public static final int Adjustment_adj_summary_color=5;
		public static final int Adjustment_adj_summary_text=1;
		public static final int Adjustment_adj_theme=3;
		public static final int Adjustment_adj_title_color=4;
		public static final int Adjustment_adj_title_text=0;
		public static final int[] DateTimePicker={
					0x7f01009f, 0x7f0100a0
		};
		public static final int DateTimePicker_dialog_background=0;
		public static final int DateTimePicker_dialog_theme=1;
	}
}
