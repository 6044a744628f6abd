/* Stand-in for Minecraft Forge's SPI (net.minecraftforge.forgespi.language), which cannot be had here: the annotations
 * found in a mod file (the host may add them; empty otherwise). */
package net.minecraftforge.forgespi.language;

import java.lang.annotation.ElementType;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.objectweb.asm.Type;

public class ModFileScanData {
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName,
            Map<String, Object> annotationData) {
    }
}
