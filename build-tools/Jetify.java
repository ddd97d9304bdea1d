import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What Gradle's android.enableJetifier=true does: rewrite android.support.* references
 * (classes, layouts, manifests) of every AAR/JAR in inDir to androidx, writing to outDir.
 * Run as a single-file source program (java Jetify.java inDir outDir) with jetifier-processor
 * on the class path.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Set<FileMapping> mappings = new LinkedHashSet<>();
        File[] files = in.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".aar") || f.getName().endsWith(".jar")) {
                    mappings.add(new FileMapping(f, new File(out, f.getName())));
                }
            }
        }
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(),
                false,  // reversedMode
                false,  // rewritingSupportLib
                true,   // useFallbackIfTypeIsMissing
                false,  // allowAmbiguousPackages
                false,  // stripSignatures
                null);  // dataBindingVersion
        processor.transform2(mappings, true /* copy unmodified too */, false);
        System.out.println("jetified " + mappings.size() + " archives into " + out);
    }
}

