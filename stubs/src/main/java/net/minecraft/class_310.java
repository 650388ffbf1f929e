package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Stand-in for Minecraft's client (MinecraftClient, class_310); there is no game. It ticks 20
 * times a second on its own thread: the tasks handed to execute(), then tick() (the mixin's
 * target), then the END_CLIENT_TICK listeners. Lines read from standard input are acted on, on
 * that thread, as a player would act; the README lists them.
 */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    /** The client command dispatcher that the launcher hands to the registration event. */
    public final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    private final FabricClientCommandSource source = message -> System.out.println("[chat] " + message);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private class_437 screen;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * Always queued here; Minecraft runs the task at once when it is called on its own thread with
     * no task running.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        this.screen = screen;
        // Null only closes here; Minecraft opens the title screen when no world is loaded, and may
        // open the death screen for a dead player.
        if (screen == null) {
            System.out.println("[screen] closed");
            return;
        }
        screen.children.clear();
        // A fixed 427 by 240 size; Minecraft passes the window's scaled width and height to the
        // screen's init.
        screen.field_22789 = 427;
        screen.field_22790 = 240;
        screen.method_25426();
        look();
    }

    /**
     * Empty here; Minecraft's tick advances screens, the world and input handling.
     */
    public void tick() {
    }

    /**
     * Reads standard input until "quit" or its end. Each line is acted on at the next tick, and
     * the next line waits for it; "wait MS" lets that many milliseconds of ticks pass.
     */
    public void run() throws IOException, InterruptedException {
        // Minecraft's run() is the render loop on the calling thread; here ticks run on a new
        // thread while the caller reads console lines.
        Thread thread = new Thread(this::tickLoop, "Render thread");
        thread.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("quit"); line = input.readLine()) {
            String command = line.stripLeading();
            if (command.startsWith("wait ")) {
                try {
                    Thread.sleep(Long.parseLong(command.substring(5).strip()));
                } catch (NumberFormatException exception) {
                    System.out.println("Not a number of milliseconds: " + command);
                }
                continue;
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            execute(() -> {
                try {
                    act(command);
                } catch (CommandSyntaxException | RuntimeException exception) {
                    System.out.println(exception.getMessage());
                } finally {
                    done.complete(null);
                }
            });
            done.join();
        }
        running = false;
        thread.join();
    }

    private void tickLoop() {
        while (running) {
            // At most one tick per 50 ms; Minecraft runs several ticks in one frame to catch up
            // after a stall.
            long next = System.currentTimeMillis() + 50;
            try {
                for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
                    task.run();
                }
                tick();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private void act(String line) throws CommandSyntaxException {
        String[] words = line.strip().split(" ", 3);
        switch (words[0]) {
            case "join", "respawn" -> field_1724 = new class_746();
            case "leave" -> field_1724 = null;
            case "damage" -> {
                float amount = Float.parseFloat(words[1]);
                float absorbed = Math.min(player().absorption, amount);
                field_1724.absorption -= absorbed;
                field_1724.health = Math.max(0.0F, field_1724.health - (amount - absorbed));
            }
            case "heal" -> {
                if (player().method_5805()) {
                    field_1724.health = Math.min(20.0F, field_1724.health + Float.parseFloat(words[1]));
                }
            }
            case "absorb" -> player().absorption = Float.parseFloat(words[1]);
            case "kill" -> player().health = 0.0F;
            case "click" -> click(line.strip().substring(5).strip());
            case "type" -> {
                fields().get(Integer.parseInt(words[1]) - 1).method_1852(words.length > 2 ? words[2] : "");
                look();
            }
            case "look" -> look();
            case "tab" -> System.out.println("[tab] " + String.join(", ",
                    dispatcher.complete(line.substring(4).stripLeading().substring(1), source)));
            default -> {
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("Unknown input: " + line);
                }
                dispatcher.execute(line.substring(1), source);
                return;
            }
        }
        if (List.of("join", "respawn", "leave", "damage", "heal", "absorb", "kill").contains(words[0])) {
            System.out.println(field_1724 == null ? "[player] none"
                    : "[player] health " + field_1724.health + ", absorption " + field_1724.absorption);
        }
    }

    private class_746 player() {
        if (field_1724 == null) {
            throw new IllegalStateException("No player: type join");
        }
        return field_1724;
    }

    private List<Object> children() {
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen.children;
    }

    private List<class_342> fields() {
        return children().stream().filter(class_342.class::isInstance).map(class_342.class::cast).toList();
    }

    /**
     * Presses the button whose label is the given text, or else the first one that contains it.
     */
    private void click(String label) {
        List<class_4185> buttons = children().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).toList();
        class_4185 button = buttons.stream().filter(candidate -> candidate.label().equals(label)).findFirst()
                .or(() -> buttons.stream().filter(candidate -> candidate.label().contains(label)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("No button " + label));
        class_437 before = screen;
        button.press();
        if (screen == before) {
            look();
        }
    }

    private void look() {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0.0F);
        System.out.println("[screen] " + screen.field_22785);
        context.lines.forEach(text -> System.out.println("  " + text));
    }
}
