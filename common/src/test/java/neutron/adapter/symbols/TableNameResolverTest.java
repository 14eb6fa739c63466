package neutron.adapter.symbols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableNameResolverTest {
    @TempDir Path resources;

    private ClassLoader table(String text) throws IOException {
        Path file = resources.resolve("neutron/symbols/1.21.4/official.tsv");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return new URLClassLoader(new URL[] {resources.toUri().toURL()}, null);
    }

    @Test
    void tableNamesBindToTheGamesMembers() throws Throwable {
        NameResolver names = TableNameResolver.load(table("# game names\n"
                + "net/minecraft/Text\tjava/lang/StringBuilder\n"
                + "net/minecraft/Text#append(Ljava/lang/String;)Lnet/minecraft/Text;\tjava/lang/StringBuilder\tappend\t(Ljava/lang/String;)Ljava/lang/StringBuilder;\n"),
                "1.21.4", "official");
        assertEquals("official", names.namespace());
        assertEquals("java/lang/StringBuilder", names.className("net/minecraft/Text"));

        MemberBindings bindings = new MemberBindings("1.21.4", getClass().getClassLoader(), names);
        MethodHandle append = bindings.bind("net/minecraft/Text#append(Ljava/lang/String;)Lnet/minecraft/Text;",
                MemberBindings.Kind.VIRTUAL);
        StringBuilder text = new StringBuilder("a");
        MemberBindings.call(append, text, "b");
        assertEquals("ab", text.toString());
    }

    @Test
    void aClassSymbolIsNotAMemberAndUnknownSymbolsAreUnresolved() throws Exception {
        NameResolver names = TableNameResolver.load(table("net/minecraft/Text\tjava/lang/StringBuilder\n"),
                "1.21.4", "official");
        assertTrue(names.has("net/minecraft/Text"));
        assertFalse(names.has("net/minecraft/Other"));
        UnresolvedSymbolException missing = assertThrows(UnresolvedSymbolException.class,
                () -> names.className("net/minecraft/Other"));
        assertTrue(missing.getMessage().contains("1.21.4/official"), missing.getMessage());
        assertThrows(UnresolvedSymbolException.class, () -> names.memberName("net/minecraft/Text"));
    }

    @Test
    void aMissingTableIsAnIOExceptionAndABrokenLineIsRefused() throws Exception {
        assertThrows(FileNotFoundException.class,
                () -> TableNameResolver.load(table(""), "1.20.1", "srg"));
        IOException broken = assertThrows(IOException.class, () -> TableNameResolver.load(
                table("net/minecraft/Text#append\tjava/lang/StringBuilder\n"), "1.21.4", "official"));
        assertTrue(broken.getMessage().contains(":1:"), broken.getMessage());
    }
}
