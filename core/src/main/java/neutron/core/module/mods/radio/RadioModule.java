/*
 * Plays an internet radio station while enabled. The stations are the URLs listed one per line in
 * the game's radio URL file (blank lines and lines starting with # are skipped); Station picks one
 * by its place in the list. A daemon thread streams the station through Java Sound, decoding to
 * 16-bit PCM when the stream is in another encoding the runtime supports, and Volume sets the
 * line's gain. Changing the station restarts the stream; disabling stops it.
 */
package neutron.core.module.mods.radio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

/** Internet radio player. */
public final class RadioModule extends Module {
    private final NumberSetting station = register(new NumberSetting("Station", 1, 20, 1, 1));
    private final NumberSetting volume = register(new NumberSetting("Volume", 0, 100, 1, 50));
    /** The playing stream's thread, or null. */
    private Player player;

    public RadioModule(GameAccess game) {
        super(game, "Radio", "Plays internet radio stations.", Category.MISC);
        station.onChange(() -> {
            if (isEnabled()) {
                stop();
                start();
            }
        });
        volume.onChange(() -> {
            Player current = player;
            if (current != null) current.gain();
        });
    }

    @Override
    protected void onEnable() {
        start();
    }

    @Override
    protected void onDisable() {
        stop();
    }

    private void start() {
        List<String> urls = stations();
        if (urls.isEmpty()) return;
        player = new Player(urls.get(((int) station.getDouble() - 1) % urls.size()));
        player.start();
    }

    private void stop() {
        if (player != null) player.finish();
        player = null;
    }

    /** The station URLs, empty without a readable file. */
    private List<String> stations() {
        List<String> urls = new ArrayList<>();
        Path file = game.radioUrlFile();
        if (file == null || !Files.isRegularFile(file)) return urls;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String url = line.trim();
                if (!url.isEmpty() && !url.startsWith("#")) urls.add(url);
            }
        } catch (IOException unreadable) {
            System.err.println("[Neutron] Radio could not read " + file + ": " + unreadable);
        }
        return urls;
    }

    /** Streams one URL to a sound line until finished. */
    private final class Player extends Thread {
        private final String url;
        private volatile boolean finished;
        private volatile SourceDataLine line;

        Player(String url) {
            super("Neutron Radio");
            this.url = url;
            setDaemon(true);
        }

        void finish() {
            finished = true;
            interrupt();
        }

        /** Applies Volume as decibels of gain, where the line has a gain control. */
        void gain() {
            SourceDataLine current = line;
            if (current == null || !current.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
            FloatControl control = (FloatControl) current.getControl(FloatControl.Type.MASTER_GAIN);
            double fraction = volume.getDouble() / 100.0;
            float decibels = fraction <= 0 ? control.getMinimum() : (float) (20 * Math.log10(fraction));
            control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), decibels)));
        }

        @Override
        public void run() {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                try (BufferedInputStream body = new BufferedInputStream(connection.getInputStream());
                     AudioInputStream source = AudioSystem.getAudioInputStream(body)) {
                    AudioFormat in = source.getFormat();
                    AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, in.getSampleRate(), 16,
                            in.getChannels(), in.getChannels() * 2, in.getSampleRate(), false);
                    try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, source);
                         SourceDataLine out = AudioSystem.getSourceDataLine(pcm)) {
                        out.open(pcm);
                        line = out;
                        gain();
                        out.start();
                        byte[] buffer = new byte[8192];
                        int read;
                        while (!finished && (read = decoded.read(buffer)) > 0) out.write(buffer, 0, read);
                        out.stop();
                    }
                }
            } catch (IOException | UnsupportedAudioFileException | LineUnavailableException
                     | IllegalArgumentException failure) {
                if (!finished) System.err.println("[Neutron] Radio could not play " + url + ": " + failure);
            }
        }
    }
}
