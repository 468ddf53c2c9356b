/*
 * Defines the message objects and game data exchanged by the server, all as nested static classes.
 * Every message extends Message, which carries a MessageType. Requests derive from TurnReq, tagged
 * Request, and responses from TurnResp, tagged Info; both carry a TurnType and a PlayerColor. Each
 * subclass adds public payload fields set in its constructor, and most override toString to extend
 * the parent's text with ";key:value" pairs, so the output begins with the message type.
 * DestinationTicket and Route hold board data used by several messages, and the enums at the end
 * fix the vocabulary for turns, errors, colors, cities and clients.
 */
package valrolia.server;

import java.util.Arrays;

public class Protocol {

    /**
     * Basic message type
     */
    public static class Message {
        /**
         * The single constructor always overwrites this default with its argument.
         */
        public MessageType type = MessageType.Info;

        public Message(MessageType type) {
            this.type = type;
        }

        /**
         * Prints just the type name, e.g. "Request"; most subclasses call this first and append
         * their own pairs after it.
         */
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(type);

            return s.toString();
        }
    }

    /**
     * Info message carrying free text; unlike the other subclasses its toString drops the type
     * prefix and returns the text alone, or "null" when text is null.
     */
    public static class TextResp extends Message {
        public String text;

        public TextResp(String text) {
            super(MessageType.Info);

            this.text = text;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(text);

            return s.toString();
        }
    }

    /**
     * Generic response to a request
     */
    public static class TurnResp extends Message {
        /**
         * Starts as Unknown, but both constructors replace it with the given type.
         */
        public TurnType turnType = TurnType.Unknown;
        public boolean success;
        public PlayerColor player;
        /**
         * Left null by the boolean constructor; only the ErrorCode constructor below assigns it.
         */
        public ErrorCode errorCode;

        /**
         * Success may be passed as false here, in which case errorCode stays null and toString
         * prints ";errorCode:null".
         */
        public TurnResp(boolean success, PlayerColor player, TurnType type) {
            super(MessageType.Info);
            this.turnType = type;
            this.success = success;
            this.player = player;
        }

        /**
         * Failure constructor: success is forced to false, so toString always includes this error
         * code.
         */
        public TurnResp(ErrorCode errorCode, PlayerColor player, TurnType type) {
            super(MessageType.Info);
            this.turnType = type;
            this.success = false;
            this.errorCode = errorCode;
            this.player = player;
        }

        /**
         * Builds text such as
         * "Info;turnType:ClaimRoute;player:Red;success:false;errorCode:RuleViolation"; the last
         * pair appears only when success is false.
         */
        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";turnType:" + turnType);
            s.append(";player:" + player);
            s.append(";success:" + success);
            if (!success) {
                s.append(";errorCode:" + errorCode);
            }

            return s.toString();
        }
    }

    /**
     * Super class for each request.
     */
    public static class TurnReq extends Message {
        public TurnType turnType = TurnType.Unknown;
        public PlayerColor player;

        /**
         * Every request is tagged Request regardless of subclass; the second argument becomes
         * turnType.
         */
        public TurnReq(PlayerColor playerColor, TurnType moveType) {
            super(MessageType.Request);
            this.turnType = moveType;
            this.player = playerColor;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";turnType:" + turnType);
            // A null player drops the pair, so new BoardState(null) prints
            // "Request;turnType:BoardState".
            if (player != null) {
                s.append(";player:" + player);
            }

            return s.toString();
        }
    }

    /**
     * Retrieves the current board state.
     */
    public static class BoardState extends TurnReq {

        public BoardState(PlayerColor player) {
            super(player, TurnType.BoardState);
        }
    }

    /**
     * Request to list all routes.
     */
    public static class ListAllRoutes extends TurnReq {

        public ListAllRoutes(PlayerColor player) {
            super(player, TurnType.ListAllRoutes);
        }
    }

    /**
     * Request to join the game of a player.
     */
    public static class Join extends TurnReq {
        public String playerName;
        public ClientType clientType;

        public Join(PlayerColor player, String name, ClientType joinType) {
            super(player, TurnType.Join);
            this.playerName = name;
            this.clientType = joinType;
        }

        /**
         * Adds the name, skipped when null, and the client type, printed even when null, e.g.
         * "Request;turnType:Join;player:Blue;clientType:Observer".
         */
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(super.toString());
            if (playerName != null) {
                s.append(";playerName:" + playerName);
            }
            s.append(";clientType:" + clientType);


            return s.toString();
        }
    }

    /**
     * Request for the player to draw some passenger cars cards of the given color
     */
    public static class DrawPassengerCards extends TurnReq {
        /**
         * No toString override, so hiddenDeck and passengerCarColor are absent from this request's
         * printed form; only type, turnType and player appear.
         */
        public boolean hiddenDeck;
        public PassengerCarColor passengerCarColor;

        public DrawPassengerCards(PlayerColor player, boolean hidden, PassengerCarColor passengerCarColor) {
            super(player, TurnType.DrawPassengerCars);
            this.hiddenDeck = hidden;
            this.passengerCarColor = passengerCarColor;
        }
    }
    
    /**
     * Request to draw destination tickets and place them in the claim area for the given player
     */
    static class DrawDestinationTickets extends TurnReq {
        /**
         * The class has no public modifier, so it is visible only inside valrolia.server; it
         * carries nothing beyond the player and turn type.
         */
        public DrawDestinationTickets(PlayerColor player) {
            super(player, TurnType.DrawDestinationTickets);
        }
    }

    /**
     * Request to claim the given destination tickets from the claim area for the given player.
     */
    public static class ClaimDestinationTickets extends TurnReq {
        /**
         * Set only by the boolean constructor; the array constructor sets activeDestinationTickets
         * instead, and whichever the caller did not use stays null.
         */
        public boolean[] keep;
        public DestinationTicket[] activeDestinationTickets;

        /**
         * Varargs: calling with no flags yields an empty keep array, not null.
         */
        public ClaimDestinationTickets(PlayerColor player, boolean ...keep) {
            super(player, TurnType.ClaimDestinationTickets);
            this.keep = keep;
        }

        /**
         * Array form; keep stays null here.
         */
        public ClaimDestinationTickets(PlayerColor player, DestinationTicket[] activeDestinationTickets) {
            super(player, TurnType.ClaimDestinationTickets);
            this.activeDestinationTickets = activeDestinationTickets;
        }
    }

    /**
     * Request to claim the route between city1 and city2 with the given color by the given player.
     */
    public static class ClaimRoute extends TurnReq {
        /**
         * Endpoints and color naming the route to claim, each printed by toString below.
         */
        public Destination d1;
        public Destination d2;
        public PassengerCarColor color;

        public ClaimRoute(PlayerColor player, Destination d1, Destination d2, PassengerCarColor color) {
            super(player, TurnType.ClaimRoute);
            this.d1 = d1;
            this.d2 = d2;
            this.color = color;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";d1:" + d1);
            s.append(";d2:" + d2);
            s.append(";color:" + color);

            return s.toString();
        }
    }

    
    /**
     * Response to a list all routes request.
     */
    public static class ListAllRoutesResp extends TurnResp {
        public Route[] routes;

        /**
         * Always reports success; the array reference is stored as given and later printed via
         * Arrays.toString, which calls Route.toString on each element.
         */
        public ListAllRoutesResp(PlayerColor player, Route[] allRoutes) {
            super(true, player, TurnType.ListAllRoutes);
            this.routes = allRoutes;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";routes:" + Arrays.toString(routes));
            return s.toString();
        }
    }

    
    /**
     * Response to a join request.
     */
    public static class JoinResp extends TurnResp {
        /**
         * No toString override, so playerName and clientType do not appear in this response's
         * text.
         */
        public String playerName;
        public ClientType clientType;


        public JoinResp(PlayerColor player, String name, ClientType joinType) {
            super(true, player, TurnType.Join);

            this.playerName = name;
            this.clientType = joinType;
        }
    }

    /**
     * Response to a board state request.
     */

    public static class BoardStateResp extends TurnResp {
        public PassengerCarColor[] faceUpPassengerCarDeck;
        public int topdownPassengerCarDeckCount;
        public int destinationTicketsCount;
        public int[] drawnPassengerCars;
        public int leftPassengerCars;
        public DestinationTicket[] drawnDestinationTickets;
        public DestinationTicket[] toBeClaimedDestinationTickets;
        public Route[] ownRoutes;
        public boolean finalTurn;

        /**
         * Parameter order differs from field order: player comes fourth, and ownDestinationTickets
         * and activeDestinationTickets land in drawnDestinationTickets and
         * toBeClaimedDestinationTickets.
         */
        public BoardStateResp(PassengerCarColor[] faceUpPassengerCarDeck, int topdownPassengerCarDeckCount,
                              int destinationTicketsCount, PlayerColor player, int[] drawnPassengerCars, DestinationTicket[] ownDestinationTickets, DestinationTicket[] activeDestinationTickets, Route[] ownRoutes, int leftPassengerCars, boolean finalTurn) {
            super(true, player, TurnType.BoardState);

            this.faceUpPassengerCarDeck = faceUpPassengerCarDeck;
            this.topdownPassengerCarDeckCount = topdownPassengerCarDeckCount;
            this.destinationTicketsCount = destinationTicketsCount;
            drawnDestinationTickets = ownDestinationTickets;
            toBeClaimedDestinationTickets = activeDestinationTickets;
            this.drawnPassengerCars = drawnPassengerCars;
            this.ownRoutes = ownRoutes;
            this.leftPassengerCars = leftPassengerCars;
            this.finalTurn = finalTurn;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            // Labels follow the constructor's parameter names rather than the fields:
            // drawnPassengerCars prints as ownPassengerCards, the ticket arrays as
            // ownDestinationTickets and activeDestinationTickets, and finalTurn as lastTurn.
            s.append(";faceUpPassengerCarDeck:" + Arrays.toString(faceUpPassengerCarDeck));
            s.append(";topdownPassengerCarDeckCount:" + topdownPassengerCarDeckCount);
            s.append(";destinationTicketsCount:" + destinationTicketsCount);
            s.append(";ownPassengerCards:" + Arrays.toString(drawnPassengerCars));
            s.append(";ownDestinationTickets:" + Arrays.toString(drawnDestinationTickets));
            s.append(";activeDestinationTickets:" + Arrays.toString(toBeClaimedDestinationTickets));
            s.append(";ownRoutes:" + Arrays.toString(ownRoutes));
            s.append(";leftPassengerCars:" + leftPassengerCars);
            s.append(";lastTurn:" + finalTurn);

            return s.toString();
        }
    }

    /**
     * Response to a draw passenger cars request.
     */
    public static class DrawPassengerCarsResp extends TurnResp {
        public PassengerCarColor drawnCard;
        public PassengerCarColor [] faceUpPassengerCarDeck;
        public boolean hiddenDeck;

        /**
         * Always a success response; the open array becomes faceUpPassengerCarDeck and hidden
         * becomes hiddenDeck.
         */
        public DrawPassengerCarsResp(PlayerColor currentPlayer, PassengerCarColor drawnCard, boolean hidden, PassengerCarColor[] open) {
            super(true, currentPlayer, TurnType.DrawPassengerCars);
            this.drawnCard = drawnCard;
            this.faceUpPassengerCarDeck = open;
            this.hiddenDeck = hidden;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";drawnCard:" + drawnCard);
            s.append(";hiddenDeck:" + hiddenDeck);
            s.append(";faceUpPassengerCarDeck:" + Arrays.toString(faceUpPassengerCarDeck));
            return s.toString();
        }
    }

    /**
     * Response to a claim route request when the claim was successful
     */

    public static class ClaimRouteResp extends TurnResp {
        public Destination d1;
        public Destination d2;
        /**
         * Holds an array of card colors kept apart from the single routeColor; both are printed.
         */
        public PassengerCarColor routeColor;
        public PassengerCarColor [] passengerCarColors;

        public ClaimRouteResp(PlayerColor player, Destination d1, Destination d2, PassengerCarColor routeColor, PassengerCarColor [] passengerCarColor) {
            super(true, player, TurnType.ClaimRoute);

            this.d1 = d1;
            this.d2 = d2;
            this.routeColor = routeColor;
            this.passengerCarColors = passengerCarColor;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";d1:" + d1);
            s.append(";d2:" + d2);
            s.append(";routeColor:" + routeColor);
            s.append(";passengerCarColors:" + Arrays.toString(passengerCarColors));

            return s.toString();
        }
    }


    /**
     * Response to the draw destination tickets request
     */

    public static class DrawDestinationTicketsResp extends TurnResp {
        /**
         * Same shape as ClaimDestinationTicketsResp below; the two differ only in turnType.
         */
        public DestinationTicket[] drawnCards;

        public DrawDestinationTicketsResp(PlayerColor player, DestinationTicket[] drawnCards) {
            super(true, player, TurnType.DrawDestinationTickets);
            this.drawnCards = drawnCards;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";drawnCards:" + Arrays.toString(drawnCards));

            return s.toString();
        }
    }

     /**
     * Response to the destination claim destination tickets request
     */

    public static class ClaimDestinationTicketsResp extends TurnResp {
        /**
         * Same shape as DrawDestinationTicketsResp; only the turnType passed to super differs.
         */
        public DestinationTicket[] drawnCards;

        public ClaimDestinationTicketsResp(PlayerColor player, DestinationTicket[] drawnCards) {
            super(true, player, TurnType.ClaimDestinationTickets);
            this.drawnCards = drawnCards;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append(super.toString());

            s.append(";drawnCards:" + Arrays.toString(drawnCards));

            return s.toString();
        }
    }

    /**
     * Player score object to calculate the score of all players
     * Model computes the score, protocol object has a nice to string
     */
    public static class PlayerScore extends TurnResp {

        /**
         * Always a success with TurnType FinalScore; name, passenger-car score and both ticket
         * arrays are final, while the total, longest-route fields and winner flag stay mutable
         * after construction.
         */
        public final String name;
        public int  totalScore;
        public final int scorePassengerCars;
        public int longestRouteLength;
        public boolean winner;
        public boolean longestRoute;
        public final DestinationTicket[] claimedTickets;
        public final DestinationTicket[] nonClaimedTickets;

        public PlayerScore(PlayerColor player, String name, int totalScore, int scorePassengerCars, int longestRouteLength, boolean longestRoute, boolean winner, DestinationTicket[] claimedTickets, DestinationTicket[] nonClaimedTickets) {
            super(true, player, TurnType.FinalScore);

            this.name = name;
            this.longestRouteLength = longestRouteLength;
            this.longestRoute = longestRoute;
            this.totalScore = totalScore;
            this.scorePassengerCars = scorePassengerCars;
            this.winner = winner;
            this.claimedTickets = claimedTickets;
            this.nonClaimedTickets = nonClaimedTickets;
        }

        /**
         * Produces a multi-line report instead of the ";key:value" form and never calls
         * super.toString, so message type and success are absent.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append("---------------------------\n");
            buffer.append("Final Score");
            buffer.append("---------------------------\n");
            buffer.append("Player:              \t " + this.player + "(" + this.name + ") \n");
            buffer.append("Total Score:         \t+" + this.totalScore + "\n");
            buffer.append("Passenger Cars:      \t+" + this.scorePassengerCars + "\n");
            // Reads both array lengths, so both arrays must be non-null or this throws
            // NullPointerException; e.g. 3 claimed plus 1 not claimed prints 4.
            buffer.append("#Tickets:            \t" + (this.claimedTickets.length + this.nonClaimedTickets.length) + "\n");
            // The + and - before the ticket lists are only text; no score arithmetic happens here.
            buffer.append("Claimed Tickets:     \t+" + Arrays.toString(this.claimedTickets) + "\n");
            buffer.append("Not Claimed Tickets: \t-" + Arrays.toString(this.nonClaimedTickets) + "\n");
            buffer.append("Longest Route:       \t" + this.longestRoute + "\n");
            buffer.append("Longest Route Length:\t" + this.longestRouteLength + "\n");
            buffer.append("---------------------------\n");
            buffer.append("Total:               \t" + this.totalScore + "\n");
            buffer.append("Winner:              \t" + this.winner + "\n");

            return buffer.toString();

        }
    }



    /**
     * Destination tickets for cities that the player has to connect to get points for them
     */

    public static class DestinationTicket {
        /**
         * Holder for the two cities and their points value; points is printed but not computed
         * here.
         */
        public Destination city1;
        public Destination city2;
        public int points;

        public DestinationTicket(Destination city1, Destination city2, int points) {
            this.city1 = city1;
            this.city2 = city2;
            this.points = points;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append("city1:" + city1);
            s.append(";city2:" + city2);
            s.append(";points:" + points);

            return s.toString();
        }
    }

    /**
     * An available connection a player can built.
     */
    public static class Route {
        public final Destination d1;
        public final Destination d2;
        public final int cost;
        public final PassengerCarColor color;
        /**
         * Null until setClaimedBy is called, and printed as "claimedBy:null" while unclaimed; the
         * only non-final field of a route.
         */
        public PlayerColor claimedBy;

        public Route(Destination d1, Destination d2, int cost, PassengerCarColor color) {
            this.d1 = d1;
            this.d2 = d2;
            this.cost = cost;
            this.color = color;
            this.claimedBy = null;
        }

        /**
         * Assigns unconditionally, replacing any earlier owner; this body never throws the
         * declared Model.GameException.
         */
        public void setClaimedBy(PlayerColor claimedBy) throws Model.GameException {
            this.claimedBy = claimedBy;
        }

        /**
         * Maps route length to points: cost 1 gives 1, 2 gives 2, 3 gives 4, 4 gives 7, 5 gives
         * 10, 6 gives 15; any other cost, including 0, negatives or 7 and above, scores 0.
         */
        public int calcScore() {
            if (cost == 1) {
                return 1;
            } else if (cost == 2) {
                return 2;
            } else if (cost == 3) {
                return 4;
            } else if (cost == 4) {
                return 7;
            } else if (cost == 5) {
                return 10;
            } else if (cost == 6) {
                return 15;
            } else {
                return 0;
            }
        }

        public String toString() {
            StringBuilder s = new StringBuilder();

            s.append("d1:" +d1);
            s.append(";d2:" +d2);
            s.append(";cost:" +cost);
            s.append(";color:" +color);
            s.append(";claimedBy:" +claimedBy);

            return s.toString();
        }
    }


    /**
     * Types a message can have
     */
    public enum MessageType {
        /**
         * Request marks TurnReq and its subclasses; Info marks TurnResp, its subclasses and
         * TextResp.
         */
        Request, Info
    };

    /**
     * Types within the turn message
     */
    public enum TurnType {
        /**
         * Unknown is the initial value of the turnType fields before constructors assign them;
         * FinalScore is used by PlayerScore.
         */
        Join, DrawPassengerCars, DrawDestinationTickets, ClaimDestinationTickets, ClaimRoute, BoardState, ListAllRoutes, Turn, FinalScore, Unknown
    };

    /**
     * Possible Error Codes based on a failed turn request
     */
    public enum ErrorCode {
        /**
         * Set on a TurnResp only through its failure constructor.
         */
        DoubleRouteClaimed, NoCardLeft, RuleViolation, NotPlayersTurn, InternalError, WrongTurnFormat
    };

    /**
     * Possible Colors associated with passenger car cards
     */
    public enum PassengerCarColor{
        /**
         * Used for cards, route colors and claim requests; Rainbow sits alongside the eight plain
         * colors.
         */
        Purple,White,Blue,Yellow,Orange,Black,Red,Green,Rainbow
    }

    /**
     * Possible colors to be assigned to the players
     */
    public enum PlayerColor {
        /**
         * ValroLiaServer caps the client count at the number of values here, five.
         */
        Blue,
        Red,
        Green,
        Yellow,
        Black
    };

    /**
     * Determines which state a player has
     */
    public enum PlayerState {
        Turn, FirstPassengerCarDraw, ClaimDestinationTicket
    };

    /**
     * All possible cities
     */
    public enum Destination {
        /**
         * Printed by constant name in messages, e.g. "d1:Chicago;d2:Omaha".
         */
        Chicago, LosAngeles, Montreal, Atlanta, Calgary, Denver, ElPaso, Houston, LasVegas,
        NewOrleans, OklahomaCity, Phoenix, Portland, SaintLouis, SaultStMarie, Washington,
        SanFrancisco, Toronto, Boston, Charleston, Dallas, Duluth, Helena, KansasCity, LittleRock, Miami,
        Nashville, NewYork, Omaha, Pittsburgh, Raleigh, SaltLakeCity, SantaFe, Seattle, Vancouver, Winnipeg
    }

    /**
     * Kind of Clients
     */
    public enum ClientType {Player, Observer};
}
