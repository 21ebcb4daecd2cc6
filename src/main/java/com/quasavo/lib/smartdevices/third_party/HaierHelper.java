/*
 * Groups the string codes used to read and set Haier split air conditioner attributes, plus the
 * temperature limits. Each attribute interface gives its ATTR code and, where the attribute takes
 * fixed values, a STATUS interface with the codes for those values. Attributes with no STATUS
 * interface define only the ATTR code. Nothing here holds state or runs logic; callers compare
 * against these constants.
 */
package com.quasavo.lib.smartdevices.third_party;

/* 处理海尔设备属性相关的帮助类 */
public class HaierHelper {
	public static final int MIN_TEMP = 16; // 海尔空调最低温度设置
	public static final int MAX_TEMP = 30; // 海尔空调最高温度设置

	/**
	 * Each on/off feature is split into separate ON and OFF interfaces, each with its own ATTR
	 * code; STATUS.TRUE repeats that ATTR string and STATUS.FALSE is null, so comparing with FALSE
	 * needs a null-safe check such as TextUtils.equals rather than FALSE.equals(...).
	 */
	public interface SplitACAttr {
		public interface AUTO_CLEAN_OFF {
			String ATTR = "20200l";

			public interface STATUS {
				String TRUE = "20200l";
				String FALSE = null;
			}
		}

		public interface AUTO_CLEAN_ON {
			String ATTR = "20200m";

			public interface STATUS {
				String TRUE = "20200m";
				String FALSE = null;
			}
		}

		public interface ELECTRIC_LOCK_ON {
			String ATTR = "20200k";

			public interface STATUS {
				String TRUE = "20200k";
				String FALSE = null;
			}
		}

		public interface ELECTRIC_LOCK_OFF {
			String ATTR = "20200j";

			public interface STATUS {
				String TRUE = "20200j";
				String FALSE = null;
			}
		}

		public interface HUMIDIFY_ON {
			String ATTR = "20200a";

			public interface STATUS {
				String TRUE = "20200a";
				String FALSE = null;
			}
		}

		public interface HUMIDIFY_OFF {
			String ATTR = "202009";

			public interface STATUS {
				String TRUE = "202009";
				String FALSE = null;
			}
		}

		public interface ELECTRIC_HEAT_ON {
			String ATTR = "202008";

			public interface STATUS {
				String TRUE = "202008";
				String FALSE = null;
			}
		}

		public interface ELECTRIC_HEAT_OFF {
			String ATTR = "202007";

			public interface STATUS {
				String TRUE = "202007";
				String FALSE = null;
			}
		}

		public interface ANION_ON {
			String ATTR = "202006";

			public interface STATUS {
				String TRUE = "202006";
				String FALSE = null;
			}
		}

		public interface ANION_OFF {
			String ATTR = "202005";

			public interface STATUS {
				String TRUE = "202005";
				String FALSE = null;
			}
		}

		public interface FRESH_AIR_ON {
			String ATTR = "202004";

			public interface STATUS {
				String TRUE = "202004";
				String FALSE = null;
			}
		}

		public interface FRESH_AIR_OFF {
			String ATTR = "202003";

			public interface STATUS {
				String TRUE = "202003";
				String FALSE = null;
			}
		}

		public interface POWER_ON {
			String ATTR = "202002";

			public interface STATUS {
				String TRUE = "202002";
				String FALSE = null;
			}
		}

		public interface POWER_OFF {
			String ATTR = "202001";

			public interface STATUS {
				String TRUE = "202001";
				String FALSE = null;
			}
		}

		/**
		 * Status strings are reused across attributes with different meanings: SLEEP_CURVE gives
		 * ACTIVE and INACTIVE the reverse pair of this one, and MODE, FAN_SPEED and AIR_QUALITY
		 * reuse some of the same strings, so a status value must always be read together with its
		 * ATTR.
		 */
		public interface SIREN {
			String ATTR = "20200n";

			public interface STATUS {
				String ACTIVE = "302000";
				String INACTIVE = "302001";
			}
		}

		/**
		 * ACTIVE and INACTIVE are swapped relative to SIREN; test against SLEEP_CURVE.STATUS, not
		 * SIREN.STATUS.
		 */
		public interface SLEEP_CURVE {
			String ATTR = "20200o";

			public interface STATUS {
				String ACTIVE = "302001";
				String INACTIVE = "302000";
			}
		}

		/**
		 * The mode codes leave gaps between them, and FAN_SPEED's do too, so they cannot be
		 * stepped through by arithmetic; pick them by name.
		 */
		public interface MODE {
			String ATTR = "20200D";

			public interface STATUS {
				String SMART_AUTO_COMFORT = "302000"; // 自动(智能舒适)
				String COOL = "302001"; // 制冷
				String DEHUMIDIFY = "302002"; // 除湿
				String HEAT = "302004"; // 制热
				String AIR_SUPPLY = "302006"; // 送风
			}
		}

		public interface TEMP_C {
			String ATTR = "20200E";
		}

		public interface FAN_SPEED {
			String ATTR = "20200F";

			public interface STATUS {
				String HIGH = "302001"; // 强风
				String MID = "302002"; // 中风
				String LOW = "302003"; // 弱风
				String AUTO = "302005"; // 自动风
			}
		}

		public interface HUMIDITY {
			String ATTR = "20200G";
		}

		public interface DETECT_HUMAN {
			String ATTR = "20200H";

			public interface STATUS {
				String ACTIVE = "302003";
				String INACTIVE = "302000";
			}
		}

		public interface SWING_VERTICAL {
			String ATTR = "20200I";

			public interface STATUS {
				String FIXED = "302000";
				String AUTO = "302008";
			}
		}

		/**
		 * This ATTR differs from ELECTRIC_LOCK_OFF's only in letter case, so attribute codes must
		 * be compared case-sensitively.
		 */
		public interface SWING_HORIZONTAL {
			String ATTR = "20200J";

			public interface STATUS {
				String FIXED = "302000";
				String AUTO = "302007";
			}
		}

		public interface INDOOR_TEMP_C {
			String ATTR = "602001";
		}

		public interface INDOOR_HUMIDITY {
			String ATTR = "602002";
		}

		public interface OUTDOOR_TEMP_C {
			String ATTR = "602003";
		}

		public interface AIR_QUALITY {
			String ATTR = "602004";

			public interface STATUS {
				String GREAT = "302000";
				String GOOD = "302001";
				String NORMAL = "302002";
				String BAD = "302003";
			}
		}

		public interface POWER_IN_WATT {
			String ATTR = "602007";
		}

		public interface PM25 {
			String ATTR = "602008";
		}

		/**
		 * Unlike the other ATTR codes, this one has letters within it as well as at its end, so
		 * codes cannot be treated as numbers; keep every code as a string.
		 */
		public interface FORCE_DELETE {
			String ATTR = "6020ZV";

			public interface STATUS {
				String FORCE_DELETE = "302001";
				String NO_FORCE_DELETE = "302000";
			}
		}
	}
}
