package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import neutron.core.module.ModuleManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModernModulesTest {
    @TempDir Path directory;

    @Test
    void modulesRegisterOnlyWhereTheirPortsAreServed() {
        ModuleManager modules = new PortSession().open(directory);
        for (String name : new String[] {"Saturation", "Emotes", "Tier Tagger", "Neutron Badges"}) {
            assertNull(modules.get(name), name);
        }
        assertNotNull(modules.get("Clock"));
    }
}
