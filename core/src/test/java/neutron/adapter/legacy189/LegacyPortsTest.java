package neutron.adapter.legacy189;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import neutron.adapter.legacy189.drawing.LegacyGameText;
import neutron.adapter.legacy189.ports.LegacyClientThread;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.portable.accounts.AccountsPage;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.Canvas;
import neutron.spi.GameText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 1.8.9 adapter's ports as LegacyCore builds them over a client the test makes. */
class LegacyPortsTest {
    private final Game189.Minecraft client = new Game189.Minecraft();

    @Test
    void theAccountsPageListsTheClientsOwnAccount() throws Exception {
        UUID id = UUID.randomUUID();
        client.session = new Game189.Session(new Game189.Profile(id, "Steve"), "token", "mojang");
        LegacyAccountGame game = new LegacyAccountGame(client, Mappings.MCP);
        GameAccounts accounts = new GameAccounts(game, game.signedIn());
        assertEquals(id, accounts.current());

        List<String> texts = new ArrayList<>();
        Canvas canvas = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("text")) texts.add((String) args[2]);
                    return method.getReturnType() == float.class ? 0f : null;
                });
        AccountsPage page = new AccountsPage();
        page.bind(accounts);
        page.draw(new UiFrame(canvas, 800, 600), new UiTheme(0, 0, 0, 0, 4, 4, 0),
                new PixelRect(0, 0, 800, 600), (rect, action) -> {}, () -> {});
        assertTrue(texts.contains("Steve"), texts.toString());
        assertTrue(texts.contains("Microsoft account"), texts.toString());
    }

    @Test
    void aStoredLoginIsListedOnceAndSwitchedToOnTheTitleScreen(@TempDir Path dir) throws Exception {
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID();
        client.session = new Game189.Session(new Game189.Profile(steve, "Steve"), "token", "mojang");
        Path file = dir.resolve("accounts.txt");
        Files.write(file, List.of(steve + " Steve microsoft token", "", alex + "\tAlex offline 0"));
        GameAccounts accounts = LegacyCore.accounts(new GameAccessImpl(client, Mappings.MCP, bytes -> null), file);
        assertEquals(List.of("Steve", "Alex"), names(accounts));
        client.currentScreen = new Game189.MainMenu();
        assertTrue(accounts.canSwitch());
        accounts.switchTo(accounts.accounts().get(1));
        assertEquals(alex, accounts.current());
        assertEquals("legacy", client.session.getSessionType());
    }

    @Test
    void aDamagedFileLeavesOnlyTheSignedInAccount(@TempDir Path dir) throws Exception {
        client.session = new Game189.Session(new Game189.Profile(UUID.randomUUID(), "Steve"), "token", "mojang");
        Path file = dir.resolve("accounts.txt");
        Files.write(file, List.of(UUID.randomUUID() + " Alex offline 0", UUID.randomUUID() + " Alex mojang 0"));
        assertEquals(List.of("Steve"), names(LegacyCore.accounts(new GameAccessImpl(client, Mappings.MCP, bytes -> null), file)));
    }

    private static List<String> names(GameAccounts accounts) {
        List<String> names = new ArrayList<>();
        for (GameAccounts.Account account : accounts.accounts()) names.add(account.name);
        return names;
    }

    @Test
    void theMinecraftFamilyMeasuresAndDrawsWithTheGamesFont() throws Exception {
        GameAccessImpl access = new GameAccessImpl(client, Mappings.MCP, bytes -> null);
        GameText text = LegacyGameText.bind(access);
        access.serve(GameText.class, text);
        assertSame(text, access.gameText());
        assertEquals(18f, text.width("abc"));
        text.draw(null, "hi", 0xFFFFFFFF, true);
        text.draw(null, "ho", 0xFFFFFFFF, false);
        assertEquals(List.of("shadow hi", "ho"), client.fontRendererObj.drawn);
    }

    @Test
    void workRunsAtOnceOnTheClientThreadAndIsScheduledFromAnyOther() throws Exception {
        LegacyClientThread thread = new LegacyClientThread(new GameAccessImpl(client, Mappings.MCP, bytes -> null));
        List<String> ran = new ArrayList<>();
        thread.submit(() -> ran.add("scheduled"));
        assertEquals(List.of(), ran);
        assertEquals(1, client.scheduled.size());
        client.clientThread = true;
        Future<?> failed = thread.submit(() -> {
            ran.add("inline");
            throw new IllegalStateException("boom");
        });
        assertEquals(List.of("inline"), ran);
        assertThrows(ExecutionException.class, failed::get);
    }
}
