/*
 * The SRG names of the running 1.20.1 game under Forge: the name table
 * neutron/symbols/1.20.1/srg.tsv that TableNameResolver reads from the given loader. The table is
 * the game's own and does not ship with this project, so load throws the table reader's
 * FileNotFoundException while it is missing.
 */
package neutron.adapter.common.loader.forge1201;

import java.io.IOException;

import neutron.adapter.symbols.TableNameResolver;
import neutron.spi.NameResolver;

public final class ForgeSrgResolver {
    private ForgeSrgResolver() {}

    public static NameResolver load(ClassLoader resources) throws IOException {
        return TableNameResolver.load(resources, "1.20.1", "srg");
    }
}
