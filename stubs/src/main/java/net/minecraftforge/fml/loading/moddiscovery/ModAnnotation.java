/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading.moddiscovery), which cannot be had here. */
package net.minecraftforge.fml.loading.moddiscovery;

public class ModAnnotation {
    /** An enum value in scanned annotation data: its type descriptor and constant name. */
    public static class EnumHolder {
        private final String desc;
        private final String value;

        public EnumHolder(String desc, String value) {
            this.desc = desc;
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public String getValue() {
            return value;
        }
    }
}
