/*
 * Keeps a static selection from the games table, builds the screen for it and creates its canvas
 * on first use. select sets currentIndex and drops the cached canvas when the index changes.
 * createScreen and currentName read the selected row, so select must run with a valid index first,
 * because currentIndex starts at -1. setApp stores the app that getGame and createScreen pass on.
 */
package unnamed;

import java.util.Hashtable;

import main.Main;

public class GameFactory {
    /**
     * Each row holds the name in column 0, which indexOf and getLevelCount match. Column 3 is the
     * screen type that createScreen checks, and column 5 is the level count string.
     */
    public static final String[][] games = {{"Eluosi", "\u4fc4\u7f57\u65af", "k", "Table2", "1.0", "3"}};
    public static int currentIndex;
    public static BaseCanvas currentGame;
    public static Main app;

    static  {
        GameFactory.currentIndex = -1;
        GameFactory.currentGame = null;
    }

    public GameFactory() {
        super();
    }

    public static final void setApp(Main main) {
        GameFactory.app = main;
    }

    /**
     * Returns null for any screen type other than "Table2".
     */
    public static final Screen createScreen(Hashtable data) {
        String screenType = GameFactory.games[GameFactory.currentIndex][3];
        Screen screen = null;
        if(screenType.equals("Table2")) {
            screen = new GameScreen(data, GameFactory.app);
        }

        return screen;
    }

    public static final String currentName() {
        return GameFactory.games[GameFactory.currentIndex][0];
    }

    /**
     * The canvas is built by reflection and cached in currentGame before attach runs. If building
     * it throws, the method returns null and the next call tries again.
     */
    public static final BaseCanvas getGame() {
        if(GameFactory.currentGame == null) {
            try {
                BaseCanvas game = ((BaseCanvas)Class.forName("unnamed.TetrisCanvas").newInstance());
                GameFactory.currentGame = game;
                game.attach(GameFactory.app);
            }
            catch(Exception ex) {
                return null;
            }
        }

        return GameFactory.currentGame;
    }

    public static final int indexOf(String name) {
        for(int i = 0; i < GameFactory.games.length; ++i) {
            if(GameFactory.games[i][0].equals(name)) {
                return i;
            }
        }

        return -1;
    }

    public static final void release() {
        if(GameFactory.currentGame != null) {
            GameFactory.currentGame.requestExit();
            GameFactory.currentGame = null;
        }
    }

    /**
     * Selecting the current index again keeps the existing canvas. Any other index calls release,
     * which asks the old canvas to exit.
     */
    public static final void select(int newIndex) {
        if(GameFactory.currentIndex != newIndex) {
            GameFactory.currentIndex = newIndex;
            GameFactory.release();
        }
    }

    /**
     * Falls back to "4" when no row has the name.
     */
    public static final String getLevelCount(String name) {
        for(int i = 0; i < GameFactory.games.length; ++i) {
            if(GameFactory.games[i][0].equals(name)) {
                return GameFactory.games[i][5];
            }
        }

        return "4";
    }
}
