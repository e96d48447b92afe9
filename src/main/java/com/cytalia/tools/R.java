package com.cytalia.tools;

public final class R {
	public static final class drawable {
		public static final int icon=0x7f020082;
	}
	public static final class layout {
		public static final int color_picker=0x7f030018;
		public static final int date_picker_cell=0x7f030019;
		public static final int date_picker_dialog=0x7f03001a;
		public static final int main=0x7f030021;
		public static final int simple_list_item_light=0x7f03002a;
		public static final int simple_list_item_single_choice=0x7f03002b;
		public static final int time_picker=0x7f030037;
	}
	public static final class string {
		public static final int label_cancel=0x7f0a000f;
		public static final int label_finish=0x7f0a0010;		
		public static final int dummy=0x7f0a0011;
		public static final int indicator_next=0x7f0a0012;
		public static final int indicator_prev=0x7f0a0013;
		public static final int colon=0x7f0a0014;
	}	
	public static final class plurals {
		public static final int seconds=0x7f0c0000;
		public static final int minutes=0x7f0c0002;
		public static final int hours=0x7f0c0001;
		public static final int days=0x7f0c0003;
		public static final int weeks=0x7f0c0004;
		public static final int months=0x7f0c0005;
		public static final int years=0x7f0c0006;
	}
	public static final class id {
		public static final int textView1=0x7f050044;
		public static final int linearLayout1=0x7f050033;
		public static final int linearLayout2=0x7f050040;
		public static final int linearLayout3=0x7f05004a;
		public static final int finish=0x7f05004e;
		public static final int previous=0x7f05003c;
		public static final int frame=0x7f050039;
		public static final int grid=0x7f050038;
		public static final int text=0x7f05003a;
		public static final int years=0x7f05003b;
		public static final int cancel=0x7f05003e;
		public static final int next=0x7f05003d;
		
		public static final int hour=0x7f05008b;
		public static final int minute=0x7f05008c;
		public static final int ampm=0x7f05008d;
	}
}
