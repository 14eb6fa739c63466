/*
 * Rewrites shader source so the foil colour is driven by TextureMat[2]. A w of -2 replaces the
 * glint with the stored rgb scaled by the foil's strongest channel, a w of -1 multiplies the glint
 * by that rgb, and any other w multiplies it by 1. Only the first match of the chosen pattern is
 * replaced; null stays null, and source with no match is returned unchanged.
 */
package neutron.adapter.common.visual;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FoilShader {
    /**
     * Mode values FoilColorHooks writes into the matrix's m23; the generated branches compare
     * against the same literals.
     */
    static final float TAG=-1f;
    static final float TINT_TAG=-2f;
    private static final String RGB=
        "(TextureMat[2].w == -1.0 ? TextureMat[2].rgb : vec3(1.0))";
    private static final Pattern COMBINED=Pattern.compile(
        "color\\.rgb\\s*\\+=\\s*glintColor\\.rgb\\s*\\*\\s*glintColor\\.rgb\\s*;"
    );
    private static final Pattern SEPARATE=Pattern.compile(
        "vec4\\s+color\\s*=\\s*texture\\(Sampler0,\\s*texCoord0\\)\\s*\\*\\s*ColorModulator\\s*;"
    );

    static String apply(String source,boolean separate){
        if(source==null)return null;
        Matcher site=(separate?SEPARATE:COMBINED).matcher(source);
        if(!site.find())return source;
        // Strength is the foil's brightest channel: foil (0.2, 0.6, 0.4) gives 0.6, so the colour
        // becomes 0.6 times the stored rgb.
        String replacement=separate
            ?site.group()+"\n    if (TextureMat[2].w == -2.0) {"+
                "\n        vec3 foil = texture(Sampler0, texCoord0).rgb;"+
                "\n        float strength = max(foil.r, max(foil.g, foil.b));"+
                "\n        color.rgb = strength * TextureMat[2].rgb * ColorModulator.rgb;"+
                "\n    } else {"+
                "\n        color.rgb *= "+RGB+";"+
                "\n    }"
            :"if (TextureMat[2].w == -2.0) {"+
                "\n        vec3 foil = glintColor.rgb * glintColor.rgb;"+
                "\n        float strength = max(foil.r, max(foil.g, foil.b));"+
                "\n        color.rgb += strength * TextureMat[2].rgb;"+
                "\n    } else {"+
                "\n        glintColor.rgb *= "+RGB+";"+
                "\n        "+site.group()+
                "\n    }";
        return source.substring(0,site.start())+replacement+source.substring(site.end());
    }

    private FoilShader(){}
}
