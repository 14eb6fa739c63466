/*
 * The accounts page of the menu. It fills the whole window: a Back button and title, then one row
 * per known account with its kind and a Switch button, the signed-in one marked Current. Switching
 * is offered only on the title screen with no world joined; the outcome of the last attempt shows
 * as a status line. Without bound accounts the page says so.
 */
package neutron.core.portable.accounts;

import java.util.UUID;
import java.util.function.BiConsumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

public final class AccountsPage {
    private static final float PAD = 20, ROW_H = 52, GAP = 8, TOP = 60;

    private GameAccounts accounts;
    private String status = "";

    public void bind(GameAccounts accounts) {
        this.accounts = accounts;
        status = "";
    }

    public void draw(UiFrame frame, UiTheme theme, PixelRect area, BiConsumer<PixelRect, Runnable> hit, Runnable back) {
        PixelRect backButton = new PixelRect(area.x + PAD, area.y + 14, 72, 32);
        frame.button(backButton, "\u2039  Back", false, false, theme.accent, 1);
        hit.accept(backButton, back);
        frame.canvas.text("bold", 20, "Accounts", area.x + PAD + 86, area.y + 15, 0xFFFFFFFF, 0xFFFFFFFF);
        float left = area.x + PAD, width = area.width - PAD * 2, y = area.y + TOP + 4;
        if (accounts == null || accounts.accounts().isEmpty()) {
            frame.canvas.text("regular", 13, "No accounts are available to switch to in this session.", left, y,
                    0xFFAAAAAA, 0xFFAAAAAA);
            return;
        }
        boolean allowed;
        try {
            allowed = accounts.canSwitch();
        } catch (Exception unreadable) {
            allowed = false;
        }
        String line = !status.isEmpty() ? status : allowed ? "Choose an account to sign in with."
                : "Leave the world and return to the title screen to switch accounts.";
        frame.canvas.text("regular", 13, frame.ellipsis("regular", 13, line, width), left, y, 0xFFAAAAAA, 0xFFAAAAAA);
        y += 28;
        UUID current = accounts.current();
        for (final GameAccounts.Account account : accounts.accounts()) {
            if (y + ROW_H > area.y + area.height - PAD) break;
            frame.canvas.rounded(left, y, width, ROW_H, theme.tileRadius, theme.tile);
            frame.canvas.ring(left, y, width, ROW_H, theme.tileRadius, 1, theme.border);
            boolean active = account.id.equals(current);
            float buttonX = left + width - 12 - 86;
            frame.canvas.text("medium", 14, frame.ellipsis("medium", 14, account.name, buttonX - left - 24), left + 12,
                    y + 8, 0xFFFFFFFF, 0xFFFFFFFF);
            frame.canvas.text("regular", 13, account.microsoft ? "Microsoft account" : "Offline account", left + 12,
                    y + 28, 0xFFAAAAAA, 0xFFAAAAAA);
            PixelRect button = new PixelRect(buttonX, y + (ROW_H - 28) / 2, 86, 28);
            if (active) {
                frame.button(button, "Current", false, true, theme.accent, 1);
            } else {
                frame.button(button, "Switch", false, false, theme.accent, allowed ? 1 : 0.45f);
                if (allowed) hit.accept(button, () -> switchTo(account));
            }
            y += ROW_H + GAP;
        }
    }

    private void switchTo(GameAccounts.Account account) {
        try {
            accounts.switchTo(account);
            status = "Signed in as " + account.name;
        } catch (Exception failure) {
            status = "Switch failed: " + (failure.getMessage() == null ? failure.getClass().getSimpleName()
                    : failure.getMessage());
        }
    }
}
