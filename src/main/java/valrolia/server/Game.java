/*
 * Runs one networked game on the server: a state machine moves through Join, StartTurn, Turn and
 * GameEnd, and each connected client gets a Player thread that reads text commands from its
 * socket. Each command line is wrapped in a Move and queued on a one-thread executor, so moves
 * from all clients are applied one at a time in arrival order. A Move parses the command and
 * checks it against the game state and the sender's sub-state. The Model then changes the board,
 * and the JSON reply goes to the mover, observers and other players, with hidden cards blanked
 * out. allPlayersLatch counts the players still to act in a phase and decides when the state
 * advances or the game ends, so addPlayer must be called for every client before startGame.
 */
package valrolia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;
import javax.json.bind.JsonbConfig;

/**
 * A server game.
 *
 */
@SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter", "CodeBlock2Expr"})
class Game {

    // Phases of the whole game. Join and StartTurn end once every counted player has acted, and
    // Turn ends through the final-round countdown in setNextPlayer.
    public enum GameServerState {
        StartTurn, // claim destination tickets
        Join,
        Turn, // draw cards, draw destination tickets or claim a route
        GameEnd,
    }

    // Named after the server class. startGame adds a file handler and cuts the logger off from
    // parent handlers, so logged messages go only to that file.
    private static final Logger logger = Logger.getLogger(ValroLiaServer.class.getName());
    // One worker thread, so the moves submitted by all Player threads run strictly one after
    // another in submission order and game state is never changed by two moves at once.
    ExecutorService consumer = Executors.newFixedThreadPool(1); // execute in order
    static final boolean DEBUG = false;
    public GameServerState state;
    // Re-created with the player count at every state change. Join and StartTurn decrement it once
    // per finished player, and in the final round setNextPlayer decrements it once per handover.
    AtomicInteger allPlayersLatch; // sync server
    Model board = new Model();
    GameLog gameLog = new GameLog();
    // Holds every connection during Join. When the last client joins it is replaced by
    // joinedAsPlayer, so later turn order leaves observers out.
    List<Player> players = new ArrayList<>();
    List<Player> observers = new ArrayList<>();
    List<Player> joinedAsPlayer = new ArrayList<>();
    // Index into players; setNextPlayer wraps it modulo the list size.
    int currentPlayerId = 0;
    boolean lastTurn = false;

    // Wraps the socket in a new Player whose constructor already sends the welcome text. The
    // thread itself is not started until startGame.
    public void addPlayer(Socket socket, int pos) {
        players.add(new Player(socket));
    }

    // Precondition: at least one player has been added, otherwise getCurrentPlayer fails on an
    // empty list. The log file name carries the current time in milliseconds, so each game writes
    // its own file.
    public void startGame() throws Model.GameException, SecurityException, IOException {

        FileHandler fileHandler = new FileHandler("log_" + System.currentTimeMillis() + ".txt");
        fileHandler.setFormatter(new LogFormatter());
        logger.setUseParentHandlers(false);
        logger.addHandler(fileHandler);

        // ready to start
        changeGameServerState(GameServerState.Join);

        // shuffle players
        Collections.shuffle(players, new Random(1));

        // The shuffle uses a fixed seed of 1, so the same number of connections in the same order
        // always gives the same seating. Threads start only after the shuffle, so no command is
        // read before the order is fixed.
        for (Player p : players) {
            p.start();
        }

        // ask the first player for its move
        getCurrentPlayer().sendMessage(playerStateToReq(getCurrentPlayer()), false);
    }

    // Returns false throughout Join, so the join latch is not drawn down by the final-round logic.
    // In every later state it mirrors board.lastRound().
    public boolean finalTurn() {
        if (state == GameServerState.Join) {
            return false;
        } else if (board.lastRound()) {
            return true;
        } else {
            return false;
        }
    }

    public Player getCurrentPlayer() {
        return players.get(currentPlayerId);
    }

    public Protocol.PlayerColor getCurrentPlayerColor() {
        return players.get(currentPlayerId).player.color;
    }

    // Pre-increment then modulo: with 3 players and index 2, ++ gives 3 and 3 % 3 gives 0.
    public void setNextPlayer() {
        currentPlayerId = ++currentPlayerId % players.size();

        Player nextPlayer = getCurrentPlayer();
        // In Turn the incoming player is reset to Turn. This clears a FirstPassengerCarDraw or
        // ClaimDestinationTicket sub-state left over from their previous move.
        if (state == GameServerState.Turn) {
            nextPlayer.playerState = Protocol.PlayerState.Turn;
        }

        // Once the board reports the last round, each handover decrements the latch that was set
        // to the player count on entering Turn. With 3 players it goes 2, 1, 0, -1, and only the
        // fourth handover, dropping it below zero, ends the game.
        if (finalTurn()) {
            int count = allPlayersLatch.decrementAndGet();

            if (count < 0) {
                changeGameServerState(GameServerState.GameEnd);
            }
        }
    }

    // Synchronized on the Game, so only one move is checked and applied at a time. Returns the
    // response to send, or throws GameException with the code that Move.run turns into an error
    // reply.
    public synchronized Protocol.TurnResp checkLegalMove(String text, Player player) throws Model.GameException {
        Protocol.TurnReq req = parseMoveReq(player, text);

        System.out.println("i:\t" + req); // debug

        // types of requests
        if (req.type == Protocol.MessageType.Request) {
            // A request from a client who is not current is refused before its content is looked
            // at, and this includes board queries.
            if (!player.isCurrentPlayer()) {
                throw new Model.GameException(Protocol.ErrorCode.NotPlayersTurn);
            }

            // checkExpected returns true or throws NotPlayersTurn, so a sub-state mismatch
            // surfaces with that code.
            if (!player.checkExpected(req)) {
                throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
            }

            // JOIN game
            if (state == GameServerState.Join && req.turnType == Protocol.TurnType.Join) {
                Protocol.Join move = (Protocol.Join) req;
                // Non-player clients are refused while players minus observers is 2 or less. With
                // 4 connections and no observers an observer may join (4 - 0 = 4), but with 3
                // connections and 1 observer already in, 3 - 1 = 2 refuses another.
                if (move.clientType != Protocol.ClientType.Player && players.size()-observers.size() <= 2) {
                    throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
                }

                // assign color
                outer: for (Protocol.PlayerColor color : Protocol.PlayerColor.values()) {
                    boolean taken = false;
                    for (Player p : players) {
                        if (p.player.color == color) {
                            taken = true;
                        }
                    }

                    if (!taken) {
                        player.player.color = color;
                        break outer;
                    }
                }

                player.playerState = Protocol.PlayerState.ClaimDestinationTicket; // claim destination tickets next
                player.player.playerName = move.playerName;

                // observers are kept apart from players
                if (move.clientType == Protocol.ClientType.Observer) {
                    observers.add(player);
                } else {
                    joinedAsPlayer.add(player);
                }

                // When the last connection joins, observers drop out of players, the index is
                // reset and the board is set up for the seated players. changeGameServerState runs
                // after the swap so the latch is sized from the new list.
                int count = allPlayersLatch.decrementAndGet();
                if (count <= 0) {
                    players = joinedAsPlayer;
                    currentPlayerId = 0;
                    board.initBoard(players);
                    changeGameServerState(GameServerState.StartTurn);
                }

                // Every joiner gets the route list. It is written to the game log only for the
                // join that brought the count to exactly 0.
                player.sendMessage(new Protocol.ListAllRoutesResp(null, board.routes.toArray(new Protocol.Route[0])), count==0);

                // When joining has just finished, this advances from the freshly set 0 to the next
                // index modulo the size.
                setNextPlayer();
                return new Protocol.JoinResp(player.player.color, player.player.playerName, move.clientType);
            } else if (state == GameServerState.StartTurn && req.turnType == Protocol.TurnType.ClaimDestinationTickets) {
                Protocol.ClaimDestinationTickets move = (Protocol.ClaimDestinationTickets) req;
                // The true argument marks the opening claim. A null or empty result means the
                // selection was refused.
                Protocol.DestinationTicket[] keptTickets = board.claimDestinationTickets(player.player.color, move.keep, true);

                // at least one ticket kept
                if (keptTickets != null && keptTickets.length > 0) {
                    player.playerState = Protocol.PlayerState.Turn;

                    // After the last player keeps tickets the game enters Turn with a fresh latch.
                    // This happens before setNextPlayer runs, so the handover already sees Turn
                    // and sets the next player's sub-state to Turn.
                    int count = allPlayersLatch.decrementAndGet();
                    if (count <= 0) {
                        changeGameServerState(GameServerState.Turn);
                    }

                    setNextPlayer();
                    return new Protocol.ClaimDestinationTicketsResp(player.player.color, keptTickets);
                } else {
                    throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
                }
            } else if (state == GameServerState.Turn) {
                Protocol.PlayerColor color = player.player.color;

                // Board and route queries do not call setNextPlayer, so the player keeps the turn.
                // The passengerCarDeck null checks report no face-up cards and a count of 0 when
                // that deck is absent.
                if (req.turnType == Protocol.TurnType.BoardState) { // display board only
                    return new Protocol.BoardStateResp(
                            board.passengerCarDeck != null ? board.passengerCarDeck.faceUpPassengerCarDeck:null,
                            board.passengerCarDeck != null ? board.passengerCarDeck.passengerCarDeck.size():0,
                            board.destinationTicketDeck.size(),
                            getCurrentPlayerColor(),
                            player.player.passengerCarsHand,
                            player.player.destinationTickets.toArray(new Protocol.DestinationTicket[0]),
                            player.player.activeDestinationTickets,
                            player.player.claimedRoutes.toArray(new Protocol.Route[0]),
                            player.player.passengerCars,
                            finalTurn()
                    );
                } else if (req.turnType == Protocol.TurnType.ListAllRoutes) { // display all routes
                    return new Protocol.ListAllRoutesResp(player.player.color, board.routes.toArray(new Protocol.Route[0]));
                } else if (req.turnType == Protocol.TurnType.DrawPassengerCars) {
                    // Stays false when the model returns null for the card, which leads to
                    // RuleViolation below.
                    boolean success = false;

                    // two actions
                    Protocol.DrawPassengerCards move = (Protocol.DrawPassengerCards) req;
                    Protocol.PassengerCarColor drawnCard = null;

                    try {
                        // Draw from hidden deck
                        if (move.hiddenDeck) {
                            drawnCard = board.drawHiddenPassengerCarDeck(color);
                            if (drawnCard != null) {
                                // draw two cards possible if deck not empty
                                if (player.playerState == Protocol.PlayerState.Turn && !board.isPassengerCarDeckEmpty()) {
                                    player.playerState = Protocol.PlayerState.FirstPassengerCarDraw;
                                } else {
                                    setNextPlayer();
                                }
                                success = true;
                            }
                        } else {
                            // Draw from face up
                            boolean firstDraw = player.playerState == Protocol.PlayerState.Turn;
                            drawnCard = board.drawFaceUpPassengerCarDeck(color, move.passengerCarColor, firstDraw);

                            // draw two cards possible if deck not empty
                            if (drawnCard != null) {
                                if (firstDraw && drawnCard != Protocol.PassengerCarColor.Rainbow && !board.isPassengerCarDeckEmpty()) {
                                    player.playerState = Protocol.PlayerState.FirstPassengerCarDraw;
                                } else {
                                    setNextPlayer();
                                }
                                success = true;
                            }
                        }
                    } catch (Model.GameException g) {
                        // skip turn if no cards left

                        if (g.errorCode == Protocol.ErrorCode.NoCardLeft && player.playerState == Protocol.PlayerState.FirstPassengerCarDraw) {
                            setNextPlayer();
                        }

                        throw g;
                    }

                    if (!success) {
                        throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
                    }

                    // Carries the drawn card, which deck it came from and the face-up row after
                    // the draw, for Move.run to blank for other players.
                    return new Protocol.DrawPassengerCarsResp(player.player.color, drawnCard,
                            move.hiddenDeck, board.passengerCarDeck.faceUpPassengerCarDeck);
                } else if (req.turnType == Protocol.TurnType.DrawDestinationTickets && board.destinationTicketDeck.size() > 1) {

                    // draw destination tickets
                    Protocol.DestinationTicket[] tickets = board.drawDestinationTicket(color);

                    // This branch is reached only when more than one ticket remains, otherwise the
                    // request falls through to the final RuleViolation. The player keeps the turn
                    // in ClaimDestinationTicket, so the next accepted request must be the matching
                    // claim.
                    if (tickets != null && tickets.length > 0) {
                        player.playerState = Protocol.PlayerState.ClaimDestinationTicket;
                        return new Protocol.DrawDestinationTicketsResp(player.player.color, tickets);
                    } else {
                        throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
                    }
                } else if (req.turnType == Protocol.TurnType.ClaimDestinationTickets) {

                    // claim destination tickets
                    Protocol.ClaimDestinationTickets move = (Protocol.ClaimDestinationTickets) req;
                    // state==StartTurn evaluates to false inside this Turn branch, so this is a
                    // mid-game claim. The turn passes only once a non-empty selection is kept.
                    Protocol.DestinationTicket[] keptTickets = board.claimDestinationTickets(color, move.keep, state==GameServerState.StartTurn);

                    if (keptTickets != null && keptTickets.length > 0) {
                        setNextPlayer();
                        return new Protocol.ClaimDestinationTicketsResp(player.player.color, keptTickets);
                    } else {
                        throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
                    }

                } else if (req.turnType == Protocol.TurnType.ClaimRoute) {

                    // claim route
                    Protocol.ClaimRoute move = (Protocol.ClaimRoute) req;

                    // A null result from the model means the claim was refused, and the turn stays
                    // with this player.
                    Protocol.ClaimRouteResp cardsPlayed = board.claimRoute(color, move.d1, move.d2, move.color);

                    if (cardsPlayed != null) {
                        setNextPlayer();
                        return cardsPlayed;
                    } else {
                        throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
                    }
                }
            }
        }

        // Reached by non-Request messages, by requests that fit no branch of the current state,
        // and by ticket draws with one or no ticket left.
        throw new Model.GameException(Protocol.ErrorCode.RuleViolation);
    }

    // The latch is re-created from the current size of players on every change, so callers must
    // replace players before switching state, as the end of Join does.
    private void changeGameServerState(GameServerState turn) {
        state = turn;
        System.out.println("d:\tGame Server State:" + state);
        allPlayersLatch = new AtomicInteger(players.size());
    }

    // Builds the prompt for what a player must send next; sendError also uses it to report the
    // expected turn type. StartTurn and the ClaimDestinationTicket sub-state both carry the
    // player's active tickets to choose from.
    protected Protocol.TurnReq playerStateToReq(Player player) {
        switch (state) {
            case StartTurn:
                return new Protocol.ClaimDestinationTickets(player.player.color, player.player.activeDestinationTickets);
            case Join:
                return new Protocol.TurnReq(player.player.color, Protocol.TurnType.Join);
            case Turn:
                switch (player.playerState) {
                    case Turn:
                        return new Protocol.TurnReq(player.player.color, Protocol.TurnType.Turn);
                    case FirstPassengerCarDraw:
                        return new Protocol.TurnReq(player.player.color, Protocol.TurnType.DrawPassengerCars);
                    case ClaimDestinationTicket:
                        return new Protocol.ClaimDestinationTickets(player.player.color, player.player.activeDestinationTickets);
                    default:
                        return new Protocol.TurnReq(player.player.color, Protocol.TurnType.Unknown);
                }
            default:
                return new Protocol.TurnReq(player.player.color, Protocol.TurnType.Unknown);
        }
    }

    // Commands are space-separated words with the turn type first. For example, "DrawPassengerCars
    // true" draws from the hidden deck with no color, and "ClaimDestinationTickets true false
    // true" becomes the keep flags [true, false, true].
    protected Protocol.TurnReq parseMoveReq(Player player, String text) throws Model.GameException {

        // Any exception inside, such as a missing word or an unknown enum name, is reported as
        // WrongTurnFormat. An empty line fails at TurnType.valueOf.
        try {
            String[] substr = text.split(" ");
            Protocol.TurnType type = Protocol.TurnType.valueOf(substr[0]);

            switch (type) {
                case Join:
                    return new Protocol.Join(player.player.color, substr[1], Protocol.ClientType.valueOf(substr[2]));
                case DrawPassengerCars:
                    if (substr.length == 2)
                        return new Protocol.DrawPassengerCards(player.player.color, Boolean.valueOf(substr[1]), null);
                    else if (substr.length == 3) {
                        return new Protocol.DrawPassengerCards(player.player.color, Boolean.valueOf(substr[1]), Protocol.PassengerCarColor.valueOf(substr[2]));
                    } else {
                        throw new Model.GameException(Protocol.ErrorCode.WrongTurnFormat);
                    }
                case DrawDestinationTickets:
                    return new Protocol.DrawDestinationTickets(player.player.color);
                case ClaimDestinationTickets: {
                    boolean[] values = new boolean[substr.length-1];
                    for (int i = 1; i < substr.length; ++i) {
                        // Boolean.valueOf gives true only for "true" in any letter case; every
                        // other word counts as false.
                        values[i-1] = Boolean.valueOf(substr[i]);
                    }
                    return new Protocol.ClaimDestinationTickets(player.player.color, values);
                }
                case ClaimRoute:
                    return new Protocol.ClaimRoute(player.player.color, Protocol.Destination.valueOf(substr[1]), Protocol.Destination.valueOf(substr[2]), Protocol.PassengerCarColor.valueOf(substr[3]));
                case BoardState:
                    return new Protocol.BoardState(player.player.color);
                case ListAllRoutes:
                    return new Protocol.ListAllRoutes(player.player.color);
                // Turn and Unknown appear only in prompts from playerStateToReq, and as commands
                // they are rejected.
                case Turn:
                    throw new Model.GameException(Protocol.ErrorCode.WrongTurnFormat);
                case Unknown:
                    throw new Model.GameException(Protocol.ErrorCode.WrongTurnFormat);
            }
        } catch (Exception e) {
            throw new Model.GameException(Protocol.ErrorCode.WrongTurnFormat);
        }

        throw new Model.GameException(Protocol.ErrorCode.WrongTurnFormat);
    }

    /**
     *  Player for a given game.
     *
     */
    class Player extends Thread {
        @SuppressWarnings("WeakerAccess")

        Socket socket;
        /**
         * input and output stay null if the socket streams cannot be opened in the constructor.
         */
        BufferedReader input;
        PrintWriter output;
        /**
         * Compact serializer that leaves out null fields. Every outgoing message uses it, so
         * fields blanked for other players are absent from their JSON.
         */
        Jsonb jsonb;
        Jsonb jsonbPretty;
        Model.Player player;
        /**
         * Sub-state inside Turn: Turn for a fresh turn, FirstPassengerCarDraw between two car
         * draws, ClaimDestinationTicket after drawing tickets.
         */
        Protocol.PlayerState playerState;

        /** isCurrentPlayer if player is current */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isCurrentPlayer() {
            // Identity comparison with the entry of players at the current index.
            if (this == getCurrentPlayer()) {
                return true;
            }
            return false;
        }

        /**
         * Returns true or throws NotPlayersTurn; it never returns false. In Turn, a player in
         * sub-state Turn may send any request, while the other sub-states allow only the follow-up
         * move or board and route queries.
         */
        protected boolean checkExpected(Protocol.TurnReq m) throws Model.GameException {
            if (state == GameServerState.Join && m.turnType == Protocol.TurnType.Join) {
                return true;
            } else if (state == GameServerState.StartTurn && m.turnType == Protocol.TurnType.ClaimDestinationTickets) {
                return true;
            } else if (state == GameServerState.Turn) {
                if (playerState == Protocol.PlayerState.Turn) {
                    return true;
                } else if (playerState == Protocol.PlayerState.FirstPassengerCarDraw && m.turnType == Protocol.TurnType.DrawPassengerCars) {
                    return true;
                } else if (playerState == Protocol.PlayerState.ClaimDestinationTicket && m.turnType == Protocol.TurnType.ClaimDestinationTickets) {
                    return true;
                } else if (m.turnType == Protocol.TurnType.BoardState || m.turnType == Protocol.TurnType.ListAllRoutes) {
                    return true;
                }
            }

            throw new Model.GameException(Protocol.ErrorCode.NotPlayersTurn);
        }

        /**
         * Creates new player.
         */
        public Player(Socket socket) {
            super();

            // Java object to JSON
            JsonbConfig config = new JsonbConfig()
                    .withFormatting(false)
                    .withNullValues(false);
            JsonbConfig configPretty = new JsonbConfig()
                    .withFormatting(true)
                    .withNullValues(false);

            jsonb = JsonbBuilder.create(config);
            jsonbPretty = JsonbBuilder.create(configPretty);

            this.socket = socket;
            // Model player created with a placeholder name that Join overwrites, so the welcome
            // text shows that placeholder.
            player = board.new Player("name");
            playerState = Protocol.PlayerState.Turn;

            try {
                input = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                output = new PrintWriter(socket.getOutputStream(), true);

                // Send a welcome message to the client.
                sendMessage("WELCOME " + player.playerName);
                sendMessage("Waiting for other players to connect");

            } catch (IOException e) {
                System.out.println("d:\t:Player died: " + e);
            }
        }

        /**
         * Sends a failed TurnResp carrying the error code and the turn type the player was
         * expected to send.
         */
        public void sendError(Protocol.ErrorCode argErrorCode) {
            Protocol.TurnReq lastReq = playerStateToReq(this); // returns expected value
            Protocol.TurnResp resp = new Protocol.TurnResp(argErrorCode, player.color, lastReq.turnType);

            System.out.println("err:\t" + resp); // debug

            output.println(jsonb.toJson(resp));
            output.flush();
        }

        public void sendMessage(String m) {
            sendMessage(new Protocol.TextResp(m), false);
        }

        /**
         * SendMessage to player.
         */
        @SuppressWarnings("SameParameterValue")
        public void sendMessage(Protocol.Message m, boolean log) {
            // log to file and console
            if (log) {
                // Logged messages go to the console, the file logger and gameLog, which together
                // build the game record. Unlogged messages only go over the socket.
                String resultPretty = jsonb.toJson(m);
                System.out.println("o:\t" + resultPretty); // debug
                logger.info(resultPretty);
                gameLog.add(resultPretty);
            }

            String result = jsonb.toJson(m);
            output.println(result);
            output.flush();
        }

        /**
         * Move command.
         */
        class Move implements Runnable {
            String command;

            public Move(String command) {
                super();
                this.command = command;
            }

            /**
             * Run move command.
             */
            public void run() {
                // Captured before the move, because a successful move may hand the turn to someone
                // else. Only a move by the active player triggers the prompt in finally, so
                // requests from others do not re-prompt anyone.
                boolean playerIsActivePlayer = player.color == getCurrentPlayerColor();

                try {
                    Protocol.TurnResp resp = checkLegalMove(command, Player.this);

                    // The mover and the observers get the full details first, before the broadcast
                    // below blanks hidden fields in the same response object.
                    if (resp.success && resp.errorCode == null) {
                        sendMessage(resp, true);

                        for (Player p : observers) {
                            p.sendMessage(resp, false);
                        }

                        // Other players hear about a move only once the turn has passed on. A
                        // first car draw or a ticket draw keeps this player current and is not
                        // broadcast, while the move that completes the turn is.
                        if (getCurrentPlayer() != Player.this) {
                            for (Player p : players) {

                                // Skips the mover, matched by color.
                                if (p.player.color == player.color) {
                                } else {
                                    switch (resp.turnType) {
                                        case DrawPassengerCars:
                                            // The hidden-deck card, drawn tickets and kept tickets
                                            // are nulled, so others see only that the move
                                            // happened. Face-up draws and claimed routes are shown
                                            // in full, and Join responses match no case and are
                                            // not forwarded.
                                            if (((Protocol.DrawPassengerCarsResp) resp).hiddenDeck) {
                                                ((Protocol.DrawPassengerCarsResp) resp).drawnCard = null;
                                            }
                                            p.sendMessage(resp, false);
                                            break;
                                        case DrawDestinationTickets:
                                            ((Protocol.DrawDestinationTicketsResp) resp).drawnCards = null;
                                            p.sendMessage(resp, false);
                                            break;
                                        case ClaimDestinationTickets:
                                            ((Protocol.ClaimDestinationTicketsResp) resp).drawnCards = null;
                                            p.sendMessage(resp, false);
                                            break;
                                        case ClaimRoute:
                                            p.sendMessage(resp, false);
                                            break;
                                    }
                                }
                            }

                            // After a Join the next client still has to join, so no board is sent.
                            // Otherwise the new current player gets its own board view, which is
                            // logged.
                            if (resp.turnType != Protocol.TurnType.Join) {
                                getCurrentPlayer().sendMessage(new Protocol.BoardStateResp(
                                        board.passengerCarDeck != null?board.passengerCarDeck.faceUpPassengerCarDeck:null,
                                        board.passengerCarDeck != null?board.passengerCarDeck.passengerCarDeck.size():0,
                                        board.destinationTicketDeck.size(),
                                        getCurrentPlayerColor(),
                                        getCurrentPlayer().player.passengerCarsHand,
                                        getCurrentPlayer().player.destinationTickets.toArray(new Protocol.DestinationTicket[0]),
                                        getCurrentPlayer().player.activeDestinationTickets,
                                        getCurrentPlayer().player.claimedRoutes.toArray(new Protocol.Route[0]),
                                        getCurrentPlayer().player.passengerCars,
                                        finalTurn()), true);
                            }
                        }
                    } else {
                        sendError(resp.errorCode);
                    }
                } catch (Model.GameException e) {
                    // Format and rule errors go back to the sender only. The turn stays unless
                    // setNextPlayer already ran, as for NoCardLeft on a second draw.
                    sendError(e.errorCode);
                } catch (Exception e) {
                    // Any other exception is printed and reported as InternalError instead of
                    // escaping the task.
                    e.printStackTrace();
                    sendError(Protocol.ErrorCode.InternalError);
                } finally {
                    if (state != GameServerState.GameEnd) {
                        // Runs after success and after errors alike. In the final round the
                        // current player is told so before its prompt.
                        if (finalTurn()) {
                            getCurrentPlayer().sendMessage("Final Round");
                        }

                        // notify if on turn
                        if (playerIsActivePlayer) {
                            getCurrentPlayer().sendMessage(playerStateToReq(getCurrentPlayer()), false);
                        }
                    } else {
                        // Scores are computed once. Each observer receives every seated player's
                        // score, and each player receives and logs its own. Closing the sockets
                        // afterwards makes the blocked readLine calls fail, which ends the reading
                        // loops.
                        if (state == GameServerState.GameEnd) {
                            board.computeFinalScores();

                            for (Player p : observers) {
                                for (Player r : players) {
                                    endGame(r, p, false);
                                }

                                try {
                                    p.socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            for (Player r : players) {
                                endGame(r, r, true);

                                try {
                                    r.socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Sends p's final score to observer. log is true only when a player is sent its own
             * score, so each score is logged once.
             */
            public void endGame(Player p, Player observer, boolean log) {
                Protocol.PlayerScore s = p.player.getFinalScore();

                // only print once
                if (log) {
                    System.out.println(s.toString());

                    String resultPretty = jsonb.toJson(s);
                    logger.info(resultPretty);
                    gameLog.add(resultPretty);
                }

                observer.sendMessage("Game over");
                observer.sendMessage(s, false);
            }

        }

        /**
         * Read command from client.
         */
        public void run() {
            try {
                while (true) {
                    // Blocks until the client sends a line; null means the client closed the
                    // stream. Each line is queued on the shared consumer rather than run on this
                    // thread.
                    String command = input.readLine();
                    if (command == null) {
                        return;
                    }

                    // command consumer
                    consumer.submit(new Move(command));
                }
            } catch (IOException e) {
                System.out.println("d:\tPlayer shutdown: " + e);
            } finally {
                System.out.println("d:\tShutting server down...");
                // Any one client leaving, normally or by error, closes its socket and stops the
                // shared consumer, so queued moves from every client are dropped.
                try {
                    socket.close();
                    consumer.shutdownNow();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int hashCode() {
            // The hash follows the socket, while equality stays the identity inherited through
            // Thread.
            return socket.hashCode();
        }
    }
}
