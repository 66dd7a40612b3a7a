// Stand-in for the game's server, which can't be had: plain Java on a port of this machine (9099
// unless told otherwise). It seats players at tables of two, relays their lines to the table,
// starts rounds and counts wins, rounds lost and lines sent; the profiles it sends come from those
// counts.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GameServer implements Runnable {
    private static final String[][] TIPS = {
        {"1", "操作", "上键旋转方块，左右键移动，下键直接落下。"},
        {"2", "对战", "一次消掉的行会变成对方底部的垃圾行。"},
        {"3", "菜单", "游戏中按#键打开菜单，可以开始、聊天或离开游戏。"}};

    private final ServerSocket socket;
    private final List<Table> tables = new ArrayList<>();
    private final Random random = new Random();
    private int logins = 0;

    /** One table: seats 1 and 2 (index 0 unused), watchers, and the counts per seat. */
    private static class Table {
        final int number;
        final Player[] seats = new Player[3];
        final List<Player> watchers = new ArrayList<>();
        final int[] wins = new int[3];
        final int[] lost = new int[3];
        final int[] lines = new int[3];

        Table(int number) {
            this.number = number;
        }

        List<Player> everyone() {
            List<Player> all = new ArrayList<>();
            for (int s = 1; s <= 2; s++) {
                if (seats[s] != null) {
                    all.add(seats[s]);
                }
            }
            all.addAll(watchers);
            return all;
        }
    }

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 9099);
        System.out.println("game server stand-in on port " + server.port());
        server.run();
    }

    public void run() {
        try {
            while (true) {
                new Thread(new Player(socket.accept())).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    static String param(String line, String key) {
        int q = line.indexOf('?');
        for (String pair : line.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private class Player implements Runnable {
        final Socket connection;
        OutputStream out;
        String name;
        int number;
        int wins;
        int lost;
        int lines;
        Table table;
        int seat;
        boolean ready;

        Player(Socket connection) {
            this.connection = connection;
        }

        public void run() {
            try {
                out = connection.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (GameServer.this) {
                        handle(line);
                    }
                }
            } catch (IOException e) {
                // dropped
            }
            synchronized (GameServer.this) {
                leave();
            }
            try {
                connection.close();
            } catch (IOException e) {
            }
        }

        void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // its reader sees the drop
            }
        }

        void handle(String line) {
            int q = line.indexOf('?');
            String word = q < 0 ? line : line.substring(0, q);
            switch (word) {
                case "login":
                    if (name == null) {
                        number = ++logins;
                        name = "玩家" + number;
                    }
                    for (String[] tip : TIPS) {
                        send("1002?i=" + tip[0] + "&t=" + tip[1] + "&x=" + tip[2]);
                    }
                    send("1001?n=" + name);
                    break;
                case "join":
                    join("1".equals(param(line, "w")));
                    break;
                case "ready":
                    ready();
                    break;
                case "gameinidata":
                    sendCounts(0);
                    break;
                case "gameenddata":
                    sendCounts(3);
                    sendProfiles();
                    break;
                case "leave":
                    leave();
                    break;
                default:
                    if (table != null && word.matches("\\d+")) {
                        relay(word, line);
                    }
            }
        }

        void join(boolean watch) {
            leave();
            for (Table t : tables) {
                boolean fits = watch ? t.seats[1] != null || t.seats[2] != null : t.seats[1] == null || t.seats[2] == null;
                if (fits) {
                    table = t;
                    break;
                }
            }
            if (table == null) {
                table = new Table(tables.size() + 1);
                tables.add(table);
            }
            if (watch) {
                seat = 0;
                table.watchers.add(this);
            } else {
                seat = table.seats[1] == null ? 1 : 2;
                table.seats[seat] = this;
            }
            send("1003?t=" + table.number + "&s=" + Math.max(seat, 1) + "&w=" + (watch ? 6 : 0));
            // The seats changed for everyone only when a player sat down.
            sendSeats(table, watch ? Collections.singletonList(this) : table.everyone());
        }

        void ready() {
            if (seat == 0) {
                return;
            }
            ready = true;
            Player[] seats = table.seats;
            if (seats[1] != null && seats[2] != null && seats[1].ready && seats[2].ready) {
                seats[1].ready = false;
                seats[2].ready = false;
                int seed = random.nextInt(10000);
                for (Player p : table.everyone()) {
                    p.send("2001?k=" + seed);
                }
            }
        }

        void sendCounts(int state) {
            if (table == null) {
                return;
            }
            send("2010?s=" + state + "&w1=" + table.wins[1] + "&w2=" + table.wins[2]);
            send("2011?d1=" + table.lost[1] + "&d2=" + table.lost[2] + "&c1=" + table.lines[1] + "&c2=" + table.lines[2]);
        }

        /** Each seated player's profile (1005) at this player's table to this player. */
        void sendProfiles() {
            for (int s = 1; table != null && s <= 2; s++) {
                if (table.seats[s] != null) {
                    send(table.seats[s].profile());
                }
            }
        }

        void relay(String code, String line) {
            if (code.equals("2002") && seat > 0) {
                int n = Integer.parseInt(param(line, "n"));
                table.lines[seat] += n;
                lines += n;
                Player other = table.seats[3 - seat];
                if (other != null) {
                    other.send(line);
                }
                return;
            }
            if (code.equals("2006")) {
                int loser = Integer.parseInt(param(line, "p"));
                table.lost[loser]++;
                table.wins[3 - loser]++;
                Player winner = table.seats[3 - loser];
                Player losing = table.seats[loser];
                if (winner != null) {
                    winner.wins++;
                }
                if (losing != null) {
                    losing.lost++;
                }
            }
            for (Player p : table.everyone()) {
                if (p != this) {
                    p.send(line);
                }
            }
        }

        void leave() {
            if (table == null) {
                return;
            }
            Table t = table;
            table = null;
            ready = false;
            if (seat == 0) {
                t.watchers.remove(this);
                return;
            }
            t.seats[seat] = null;
            if (t.seats[1] == null && t.seats[2] == null) {
                // A table with no players starts its counts anew.
                for (int s = 1; s <= 2; s++) {
                    t.wins[s] = 0;
                    t.lost[s] = 0;
                    t.lines[s] = 0;
                }
            }
            sendSeats(t, t.everyone());
        }

        /** The table's seats (1004) and each seated player's profile (1005) to the given players. */
        void sendSeats(Table t, List<Player> to) {
            String seats = "1004?t=" + t.number + "&1=" + nameAt(t, 1) + "&2=" + nameAt(t, 2);
            for (Player p : to) {
                p.send(seats);
                p.sendProfiles();
            }
        }

        String nameAt(Table t, int s) {
            return t.seats[s] == null ? "" : t.seats[s].name;
        }

        /** Score 10 a win and 1 a line sent; a level every 100 points; the avatar follows the level. */
        String profile() {
            int score = wins * 10 + lines;
            int level = score / 100 + 1;
            int rate = wins + lost == 0 ? 0 : wins * 100 / (wins + lost);
            return "1005?0=" + name + "&1=" + name + "&2=" + score + "&5=" + rate + "&6=" + level
                    + "&7=" + (ready ? 1 : 0) + "&11=" + (number + level - 1) % 6;
        }
    }
}
