package neutron.core.portable.features.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CtmPackRuleTest {
    private static CtmPackRule rule(String text) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return new CtmPackRule("optifine/ctm/wool/wool.properties", properties, id -> id == 35 ? "minecraft:wool" : null);
    }

    @Test
    void aNumericBlockWithMetadataIsLookedUpById() throws Exception {
        assertEquals(Set.of("minecraft:wool"), rule("method=fixed\ntiles=0\nmatchBlocks=35:14").blocks);
    }

    @Test
    void repeatedTilesFollowTheFacesRightAndUpDirections() throws Exception {
        CtmPackRule across = rule("method=repeat\nwidth=3\nheight=1\ntiles=0-2\nmatchBlocks=35");
        assertEquals(2, across.index(2, 0, 1, 0, 0), "north runs to the west");
        assertEquals(2, across.index(5, 0, 0, 0, 1), "east runs to the north");
        CtmPackRule down = rule("method=repeat\nwidth=1\nheight=3\ntiles=0-2\nmatchBlocks=35");
        assertEquals(2, down.index(0, 0, 0, 0, 1), "the bottom's rows climb to the north");
    }
}
