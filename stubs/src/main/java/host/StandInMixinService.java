/* The stand-in host's Mixin service: Forge boots the Mixin library under ModLauncher's service, which cannot be
 * had here, so the host offers this one (found through META-INF/services) and boots Mixin with it at start. It
 * weaves nothing: it has no transformer, and classes and resources come from the host's class loader. With it,
 * MixinEnvironment answers as it does in the game, and its audit finds nothing pending. */
package host;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class StandInMixinService extends MixinServiceAbstract {
    @Override public String getName() { return "StandInHost"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return null; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return null; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("standin"); }
    @Override public InputStream getResourceAsStream(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (loader != null ? loader : StandInMixinService.class.getClassLoader()).getResourceAsStream(name);
    }
}
