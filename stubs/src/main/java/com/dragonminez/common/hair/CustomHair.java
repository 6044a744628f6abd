/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.hair), which cannot be had here: a custom hair style: its strands. */
package com.dragonminez.common.hair;

import java.util.ArrayList;
import java.util.List;

public class CustomHair {
    private final List<HairStrand> strands = new ArrayList<>();

    public List<HairStrand> getStrands() { return strands; }
}
