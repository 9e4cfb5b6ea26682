package com.service.billing;

/**
 * Wrapper class to access the string resources of the library
 */
public final class R {
	private R() {
	}

	/**
	 * Wrapper class to access the string resources values of the library
	 */
	public static final class string {
		public static final int bil_Canceled;

		static {
			bil_Canceled = 2131755079;
		}

		private string() {
		}
	}
}
