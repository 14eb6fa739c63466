/*
 * One bundled model file under /cosmetics, turned into a model by a loader the first time it is
 * available. get throws CosmeticAssets.Pending until the file has been read; after that it returns
 * the model, or null for ever when the file is missing or the loader fails.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;

/** A lazily loaded model from a bundled file. */
final class ModelAsset<T> {
    /** Builds a model from the file's contents. */
    interface Loader<T> {
        T load(InputStream input) throws IOException;
    }

    private final String name;
    private final Loader<T> loader;
    private boolean loaded;
    private T model;

    ModelAsset(String name, Loader<T> loader) {
        this.name = name;
        this.loader = loader;
    }

    T get() {
        if (!loaded) {
            // Pending from open leaves loaded false, so the next call asks again.
            InputStream stream = CosmeticAssets.open("/cosmetics/" + name);
            try (InputStream input = stream) {
                model = input == null ? null : loader.load(input);
            } catch (IOException | RuntimeException unreadable) {
                model = null;
            }
            loaded = true;
        }
        return model;
    }
}
