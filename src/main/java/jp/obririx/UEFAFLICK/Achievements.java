/*
 * Maps a numeric achievement index to its identifier string by scanning the enum constants in
 * declaration order; an index with no constant yields an empty string.
 */
package jp.obririx.UEFAFLICK;

public class Achievements {
	
	public static String getString(int idx) {
		String str = "";
		for(AchievementsInfo info : AchievementsInfo.values()) {
			// The first match wins: index 1 returns the UEFAFLICK02 id, so TEST, which shares that
			// index, is never returned.
			if(info.match(idx)) {
				str = info.getId();
				break;
			}
		}
		return str;
	}
	
	enum AchievementsInfo {
		
		UEFAFLICK01(0, "CgkI-ZCNmaEbEAIQAA")
		, UEFAFLICK02(1, "CgkI-ZCNmaEbEAIQAQ")
		, UEFAFLICK03(2, "CgkI-ZCNmaEbEAIQAg")
		, UEFAFLICK04(3, "CgkI-ZCNmaEbEAIQAw")
		, UEFAFLICK05(4, "CgkI-ZCNmaEbEAIQBA")
		, UEFAFLICK06(5, "CgkI-ZCNmaEbEAIQBQ")
		, UEFAFLICK07(6, "CgkI-ZCNmaEbEAIQBg")
		, UEFAFLICK08(7, "CgkI-ZCNmaEbEAIQBw")
		, UEFAFLICK09(8, "CgkI-ZCNmaEbEAIQCA")
		, UEFAFLICK10(9, "CgkI-ZCNmaEbEAIQCQ")
		
		, TEST(1, "test")
		;

		private int index;
		private String id;
		
		AchievementsInfo(int idx, String id) {
			this.index = idx;
			this.id = id;
		}
		
		public boolean match(int idx) {
			return this.index == idx;
		}
		
		public String getId() {
			return this.id;
		}
	}
}
