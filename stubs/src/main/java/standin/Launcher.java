package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for Fabric Loader's launch: reads every fabric.mod.json on the class path, applies the
 * mods' mixin configs to the game's classes with the real Mixin, creates the stand-in client, calls
 * each client entrypoint, fires ClientCommandRegistrationCallback.EVENT with the client's command
 * dispatcher, and runs the client. The game directory is the working directory.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader());
        StandInMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.findResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    // Fabric also accepts objects with config and environment here; getAsString
                    // fails on those.
                    Mixins.addConfiguration(config.getAsString());
                }
            }
            JsonObject modEntrypoints = mod.getAsJsonObject("entrypoints");
            if (modEntrypoints != null && modEntrypoints.has("client")) {
                // Fabric runs main entrypoints before client ones; main entrypoints are not read
                // here.
                for (JsonElement entrypoint : modEntrypoints.getAsJsonArray("client")) {
                    entrypoints.add(entrypoint.getAsString());
                }
            }
        }
        StandInMixinService.instance.enterDefaultPhase();
        loader.transformer = StandInMixinService.instance.createTransformer();

        // The game's classes are reached only by reflection, so that they load through the loader.
        Class<?> clientClass = Class.forName("net.minecraft.class_310", true, loader);
        Object client = clientClass.getConstructor().newInstance();
        for (String entrypoint : entrypoints) {
            Object mod = Class.forName(entrypoint, true, loader).getConstructor().newInstance();
            mod.getClass().getMethod("onInitializeClient").invoke(mod);
        }
        Class<?> callback = Class.forName("net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback", true, loader);
        Object event = callback.getField("EVENT").get(null);
        Object invoker = event.getClass().getMethod("invoker").invoke(event);
        // Fabric API fires this on each world join with a registry access; here it fires once at
        // launch, with null.
        callback.getMethod("register", Class.forName("com.mojang.brigadier.CommandDispatcher", true, loader), Object.class)
                .invoke(invoker, clientClass.getField("dispatcher").get(client), null);
        clientClass.getMethod("run").invoke(client);
    }
}
