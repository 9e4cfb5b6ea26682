package com.service.base;

public final class R {

	private R() {}

	public static final class string {

		private string() {}

		public static final int base_contact_developer = 2131623999;

		public static final int base_activityNotHandled;

		public static final int base_error;

		public static final int base_notSave1;

		public static final int base_notSave2;

		public static final int base_sep;

		static {
			base_activityNotHandled = 2131623998;
			base_error = 2131624000;
			base_notSave1 = 2131624001;
			base_notSave2 = 2131624002;
			base_sep = 2131624003;
		}
	}
}
