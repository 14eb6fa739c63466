/*
 * Options of one video export: output size, frame rate, codec, the output directory and FFmpeg
 * command template (null for the defaults), and the frame range (endFrame -1 for the whole replay).
 * The fields are edited in place on a copy; validate rejects values no export can use, and
 * confirmed turns an edited dialog draft into settings to apply.
 */
package neutron.core.replay.export;

public final class ExportSettings {
    public enum Codec { H264_MP4, PNG_SEQUENCE }

    public int width = 1920;
    public int height = 1080;
    public int fps = 60;
    public Codec codec = Codec.H264_MP4;
    public String outputDirectory;
    public String ffmpegTemplate;
    public int startFrame;
    public int endFrame = -1;

    public ExportSettings copy() {
        ExportSettings copy = new ExportSettings();
        copy.width = width;
        copy.height = height;
        copy.fps = fps;
        copy.codec = codec;
        copy.outputDirectory = outputDirectory;
        copy.ffmpegTemplate = ffmpegTemplate;
        copy.startFrame = startFrame;
        copy.endFrame = endFrame;
        return copy;
    }

    /** Throws IllegalArgumentException with a message fit for display. */
    public void validate() {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Resolution must be positive");
        // Frames are read as four bytes per pixel into one buffer.
        if ((long) width * height * 4 > Integer.MAX_VALUE) throw new IllegalArgumentException("Resolution is too large");
        if (fps <= 0) throw new IllegalArgumentException("Frame rate must be positive");
        if (codec == null) throw new IllegalArgumentException("Choose a format");
        if (startFrame < 0 || endFrame < -1) throw new IllegalArgumentException("Invalid frame range");
        if (codec == Codec.H264_MP4 && ffmpegTemplate != null && ffmpegTemplate.trim().isEmpty())
            throw new IllegalArgumentException("Enter an FFmpeg command");
    }

    /**
     * A validated copy of this draft. The dialog shows a null directory or template as an empty
     * field, so an empty directory goes back to null (the default directory) and an empty template
     * goes back to null when the host had none. A PNG sequence uses no template, so the host's
     * savedCommand is kept unchanged.
     */
    public ExportSettings confirmed(String savedCommand) {
        ExportSettings result = copy();
        if (result.outputDirectory != null && result.outputDirectory.trim().isEmpty()) result.outputDirectory = null;
        if (result.codec == Codec.PNG_SEQUENCE
                || savedCommand == null && result.ffmpegTemplate != null && result.ffmpegTemplate.isEmpty()) {
            result.ffmpegTemplate = savedCommand;
        }
        result.validate();
        return result;
    }
}
