// Stand-in for a Paper server's boss bar (org.bukkit.boss.BossBar): title, colour, style, progress and its players.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * A boss bar made by {@code Bukkit.createBossBar}. While visible, each of its players is shown
 * {@code [Name] [BossBar] title (NN%)} when it is added and when the title changes (progress alone
 * changes quietly: read it with {@link #getProgress}).
 */
public final class StandInBossBar implements BossBar {
    private final Output output;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile double progress = 1.0D;
    private volatile boolean visible = true;

    public StandInBossBar(Output output, String title, BarColor color, BarStyle style) {
        this.output = output;
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String next = title == null ? "" : title;
        boolean changed = !next.equals(this.title);
        this.title = next;
        if (changed) {
            showAll();
        }
    }

    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        // Only the field changes, where Paper also sends the new colour to the bar's players;
        // setStyle likewise for the style.
        this.color = color;
    }

    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(BarStyle style) {
        this.style = style;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0D || progress > 1.0D) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        boolean shown = !this.visible && visible;
        // Hiding writes no line, where Paper takes the bar off every player's screen.
        this.visible = visible;
        if (shown) {
            showAll();
        }
    }

    @Override
    public void addPlayer(Player player) {
        if (player == null) {
            throw new IllegalArgumentException("Player cannot be null");
        }
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override
    public void removePlayer(Player player) {
        // No line is written here, where Paper also takes the bar off the player's screen;
        // removeAll likewise.
        players.remove(player);
    }

    @Override
    public void removeAll() {
        players.clear();
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    private void showAll() {
        for (Player player : players) {
            show(player);
        }
    }

    private void show(Player player) {
        if (visible) {
            output.line(player.getName(), "[BossBar] " + Output.plain(title) + " ("
                    + String.format(Locale.ROOT, "%d%%", Math.round(progress * 100.0D)) + ")");
        }
    }
}
