/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.hair), which cannot be had here: hair styles to and from their text code ("id:#colour;..."). */
package com.dragonminez.common.hair;

public class HairManager {
    public static String toCode(CustomHair hair) {
        if (hair == null) return "";
        StringBuilder b = new StringBuilder();
        for (HairStrand s : hair.getStrands()) {
            if (b.length() > 0) b.append(';');
            b.append(s.getId()).append(':').append(s.getColor() == null ? "" : s.getColor());
        }
        return b.toString();
    }

    /** The hair of a code; null when the code cannot be read. */
    public static CustomHair fromCode(String code) {
        if (code == null) return null;
        CustomHair hair = new CustomHair();
        if (code.isEmpty()) return hair;
        try {
            for (String part : code.split(";")) {
                int colon = part.indexOf(':');
                int id = Integer.parseInt(colon < 0 ? part : part.substring(0, colon));
                hair.getStrands().add(new HairStrand(id, colon < 0 ? "" : part.substring(colon + 1)));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return hair;
    }
}
