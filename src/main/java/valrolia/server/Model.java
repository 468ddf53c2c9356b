/*
 * Holds the server-side state of a route-claiming card game: the board's tracks, the destination
 * ticket deck, the passenger car deck with its face-up row, and each player's hand and claims. The
 * constructor builds only the board; initBoard must run before any draw or claim, because it
 * creates the card deck, fills the ticket deck, registers the players and deals. Draw methods move
 * cards from the deck into a player's hand. claimRoute pays with Player.payPassengerCards, which
 * sends the spent cards to the deck's discard pile for later reshuffling. Player and
 * PassengerCarDeck are inner classes, so they reach the model's routes, ticket deck and card deck
 * directly. Rule failures come back as GameException carrying an ErrorCode.
 */
package valrolia.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import valrolia.server.Protocol.ClaimRouteResp;
import valrolia.server.Protocol.Destination;
import valrolia.server.Protocol.DestinationTicket;
import valrolia.server.Protocol.ErrorCode;
import valrolia.server.Protocol.PassengerCarColor;
import valrolia.server.Protocol.PlayerColor;
import valrolia.server.Protocol.PlayerScore;
import valrolia.server.Protocol.Route;

public class Model {
	/**
	 * The only payload is the ErrorCode; no message text is set, so callers tell failures apart by
	 * errorCode alone.
	 */
	static class GameException extends Exception {
		private static final long serialVersionUID = 8417980377664137932L;
		
		public ErrorCode errorCode;
		
		public GameException(ErrorCode errorCode) {
			this.errorCode = errorCode;
		}
	}
	
	/**
	 * Every track is listed twice, once from each end, with the same cost and color. A claim must
	 * mark both copies; claimRoute does this. getLongestRoute also uses this list as its set of
	 * start cities.
	 */
	public ArrayList<Route> routes = new ArrayList<Route>();
	/**
	 * Each Destination maps to every entry that names it as d1 or d2. Since each track is listed
	 * twice, a city's list holds each of its tracks twice.
	 */
	public HashMap<Destination, List<Route>> routesMap = new HashMap<Destination, List<Route>>();
	
	/**
	 * The head is the top of the deck: offers are taken with removeFirst, and returned tickets go
	 * to the tail with addLast.
	 */
	public LinkedList<DestinationTicket> destinationTicketDeck = new LinkedList<DestinationTicket>();
	/**
	 * Filled in initBoard and keyed by each player's color; every public action looks the player
	 * up here and fails when the color is absent.
	 */
	public HashMap<PlayerColor, Player> players = new HashMap<PlayerColor, Player>();
	/**
	 * Stays null until initBoard, so isPassengerCarDeckEmpty and the draw methods need initBoard
	 * to have run first.
	 */
	public PassengerCarDeck passengerCarDeck;
	public PlayerColor currentPlayer;
	
	public Model() {
		initRoutes();
	}
	
	/**
	 * Cards live in three places: the draw pile, the discard pile, and five face-up slots where
	 * null marks an empty slot. Cards go from the draw pile to a slot or a hand, then to the
	 * discard pile when spent, and back to the draw pile after a reshuffle.
	 */
	public class PassengerCarDeck {
		public LinkedList<PassengerCarColor> passengerCarDeck = new LinkedList<PassengerCarColor>();
		public LinkedList<PassengerCarColor> discardPile = new LinkedList<PassengerCarColor>();
		public PassengerCarColor[] faceUpPassengerCarDeck = new PassengerCarColor[5];
		
		/**
		 * Builds twelve cards of each color and fourteen Rainbow, in enum order and unshuffled;
		 * initBoard shuffles them afterwards.
		 */
		public PassengerCarDeck() {
			for (int i = 0; i < PassengerCarColor.values().length; i++) {
				int count = PassengerCarColor.Rainbow != PassengerCarColor.values()[i] ? 12 : 14;
				
				for (int j = 0; j < count; j++) {
					passengerCarDeck.add(PassengerCarColor.values()[i]);
				}
			}
			
			// With eight non-rainbow colors plus Rainbow the count is 8*12+14 = 110. A different
			// total only prints a message, and construction carries on.
			if (passengerCarDeck.size() != 110) {
				System.err.println("Not enough cards");
			}
		}
		
		/**
		 * Both piles count because the discard pile is reshuffled back in. Face-up cards do not
		 * count: with an empty draw pile and three discarded cards, this returns false.
		 */
		public boolean isEmpty() {
			if (passengerCarDeck.isEmpty() && discardPile.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * The reshuffle is lazy. It happens only when a draw finds the draw pile empty. NoCardLeft
		 * is thrown only when both piles are empty.
		 */
		public PassengerCarColor drawFromPassengerCarDeck() throws GameException {
			if (passengerCarDeck.isEmpty() && !discardPile.isEmpty()) {
				// The discard pile is shuffled in place before it is moved, so the recycled cards
				// come back in random order.
				shuffleDeck(discardPile);
				passengerCarDeck.addAll(discardPile);
				discardPile.clear();
			}
			
			if (!passengerCarDeck.isEmpty()) {
				return passengerCarDeck.removeFirst();
			} else {
				throw new GameException(ErrorCode.NoCardLeft);
			}
		}
		
		/**
		 * Fills empty slots left to right. If the piles run out partway, NoCardLeft propagates,
		 * the slots already filled keep their cards, and the later slots stay null.
		 */
		public void topUpFaceUpPassengerCarDeck() throws GameException {
			for (int i = 0; i < faceUpPassengerCarDeck.length; i++) {
				if (faceUpPassengerCarDeck[i] == null) {
					faceUpPassengerCarDeck[i] = drawFromPassengerCarDeck();
				}
			}
			
			// Three or more face-up rainbows: discard all face-up cards and deal again
			int rainbowCount = 0;
			for (int i = 0; i < faceUpPassengerCarDeck.length; i++) {
				// An empty slot holds null, so it never counts as a rainbow.
				if (faceUpPassengerCarDeck[i] == PassengerCarColor.Rainbow) {
					rainbowCount++;
				}
			}
			
			if (rainbowCount >= 3) {
				// This point is reached only when every fill above succeeded, so no slot is null
				// here and addToDiscardPile cannot throw on a null card.
				for (int i = 0; i < faceUpPassengerCarDeck.length; i++) {
					addToDiscardPile(faceUpPassengerCarDeck[i]);
					faceUpPassengerCarDeck[i] = null;
				}
				// Example: slots Rainbow, Rainbow, Rainbow, Blue, Red give a count of 3, so all
				// five are discarded and five fresh cards are dealt. The check repeats until fewer
				// than three rainbows show or the piles run dry.
				topUpFaceUpPassengerCarDeck();
			}
		}
		
		/**
		 * Takes the first face-up slot showing that color. A face-up rainbow may only be taken as
		 * the first draw of the turn; other colors at any time. A null color would match an empty
		 * slot and is turned away by the non-null check. The slot is refilled, while cards are left,
		 * before the card is returned.
		 */
		public PassengerCarColor drawFaceUpPassengerCarDeck(PassengerCarColor passengerCarColor, boolean firstDraw) throws GameException {
			// Stays -1 when no slot shows the requested color.
			int id = -1;
			for (int i = 0; i < faceUpPassengerCarDeck.length; i++) {
				if (faceUpPassengerCarDeck[i] == passengerCarColor) {
					id = i;
					break;
				}
			}
			
			// Example: asking for a Rainbow on the second draw of a turn is a RuleViolation even
			// when one is showing. Any other shown color is allowed on either draw.
			if (id >= 0 &&
				faceUpPassengerCarDeck[id] != null &&
				(passengerCarColor == PassengerCarColor.Rainbow && firstDraw || passengerCarColor != PassengerCarColor.Rainbow)) {
				PassengerCarColor color = faceUpPassengerCarDeck[id];
				
				if (color == null) {
					throw new GameException(ErrorCode.NoCardLeft);
				}
				faceUpPassengerCarDeck[id] = null;
				
				// Refilling can set off the three-rainbow redeal, so taking one card may replace
				// the whole row.
				try {
					topUpFaceUpPassengerCarDeck();
				} catch (GameException e) {
					// Both piles are empty: the slot stays empty and the card is still taken.
				}
				return color;
			} else {
				throw new GameException(ErrorCode.RuleViolation);
			}
		}
		
		/**
		 * Cards go on the tail. A null is refused with NoCardLeft, so the empty-slot marker never
		 * enters a pile.
		 */
		public void addToDiscardPile(PassengerCarColor color) throws GameException {
			if (color != null) {
				discardPile.addLast(color);
			} else {
				throw new GameException(ErrorCode.NoCardLeft);
			}
		}
	}
	
	/**
	 * Collects each player's cached PlayerScore in players.values() order. It then flags the one
	 * with the largest longestRouteLength and adds 10 to its total, and finally flags the largest
	 * total as winner. It returns nothing. The flags and bonus land on the objects cached in each
	 * Player, so later getFinalScore calls return them marked. It needs at least one player; with
	 * none, index 0 is out of bounds.
	 */
	public void computeFinalScores(){
		PlayerScore[] finalScores = new PlayerScore[players.size()];
		int i = 0;
		int j;
		for(Player p: players.values()){
			finalScores[i++] = p.getFinalScore();
				
		}
		// Both searches start at index 0 and switch only on a strictly larger value, so a tie goes
		// to the earlier player in iteration order. Example: lengths 7, 12, 12 give the bonus to
		// index 1.
		int maxPos = 0;
		int maxPosRoute = 0;
		for(j=0;j<players.size();j++){
			if(finalScores[maxPosRoute].longestRouteLength < finalScores[j].longestRouteLength)
				maxPosRoute = j;
		}
		finalScores[maxPosRoute].longestRoute = true;
		// The flag was set just above, so the first pass adds the 10 points and breaks. The bonus
		// is added once per call.
		for(j=0;j<players.size();j++){
			if(finalScores[maxPosRoute].longestRoute)
			{
				finalScores[maxPosRoute].totalScore += 10;
				break;
			}
				
		}
		// The winner is picked from the totals with the bonus.
		for(j=0;j<players.size();j++){
			if(finalScores[maxPos].totalScore < finalScores[j].totalScore)
				maxPos = j;
		}
		finalScores[maxPos].winner = true;
	}
	
	/**
	 * Per-player state: the cars left (starting at 45), the points from routes, the hand stored as
	 * a count per color ordinal, the kept tickets, the pending ticket offer and the claimed
	 * routes. The constructor sets only the name; color is left null here, yet initBoard uses it
	 * as the key in players.
	 */
	public class Player {
		PlayerColor color;
		String playerName;
		int passengerCars = 45;
		int score = 0;
		/**
		 * Indexed by PassengerCarColor ordinal; each entry is the number of cards of that color in
		 * hand.
		 */
		final int [] passengerCarsHand = new int[PassengerCarColor.values().length];
		
		final ArrayList<DestinationTicket> destinationTickets = new ArrayList<DestinationTicket>();
		/**
		 * Null until the first drawDestinationTicket. After a decision, keepDestinationTickets
		 * sets it to an empty array.
		 */
		DestinationTicket[] activeDestinationTickets;
		
		/**
		 * Only payPassengerCards adds to this list, and it adds one entry per claim. The reverse
		 * copy that claimRoute marks is not added.
		 */
		final List<Route> claimedRoutes = new ArrayList<Route>();
			
		/**
		 * Filled by the first getFinalScore call and returned unchanged after that.
		 */
		PlayerScore finalScore = null;
		
		public Player(String playerName) {
			this.playerName = playerName;
		}
		
		/**
		 * Accepts a color when it matches the route, when it is Rainbow, or when the route is
		 * Rainbow. The route must be unclaimed and the player must have enough cars. The cards
		 * must also cover the cost: the named color alone, or that color topped up with rainbows
		 * when the named color is not Rainbow. All cards of the named color are used before any
		 * rainbow. Any failure, including exceptions thrown inside, is printed and ends as
		 * RuleViolation.
		 */
		public synchronized PassengerCarColor [] payPassengerCards(PassengerCarColor color, Route r) throws GameException {
			try{
				// Paying with Rainbow cannot mix in other cards. Example: 3 Rainbow cards against
				// a cost of 4 is rejected.
				if(r.color == color || color == PassengerCarColor.Rainbow || r.color == PassengerCarColor.Rainbow){
					int currentCards = passengerCarsHand[color.ordinal()];
					int currentRainBowCards = passengerCarsHand[PassengerCarColor.Rainbow.ordinal()];
					PassengerCarColor [] payedBy = new PassengerCarColor[r.cost];
					// route not yet claimed? there are enough cards? Does the player have enough cars?
					if (r.claimedBy == null &&
						(currentCards >= r.cost || (currentCards+currentRainBowCards >= r.cost && color != PassengerCarColor.Rainbow)) &&
						passengerCars >= r.cost){
				
						if(currentCards < r.cost){
							// Example: cost 4 with 3 Red and 2 Rainbow gives remainingCost 1. Red
							// drops to 0, Rainbow drops to 1, and payedBy is Red, Red, Red,
							// Rainbow.
							int remainingCost = r.cost-currentCards;
							if(remainingCost <= passengerCarsHand[PassengerCarColor.Rainbow.ordinal()] && color != PassengerCarColor.Rainbow){
								passengerCarsHand[color.ordinal()] = 0;
								passengerCarsHand[PassengerCarColor.Rainbow.ordinal()] -= remainingCost;
								
								int payedIndex = 0;
								for(int i = 0; i < currentCards; i++){
									passengerCarDeck.addToDiscardPile(color);
									payedBy[payedIndex++] = color;
								}
								
								for(int i = 0; i < remainingCost; i++){
									passengerCarDeck.addToDiscardPile(PassengerCarColor.Rainbow);
									payedBy[payedIndex++] = PassengerCarColor.Rainbow;
								}
							}else{
								System.err.println("Payed by non-existing colors???");
								throw new GameException(ErrorCode.NoCardLeft);
							}
						}else{
							// The named color alone covers the cost, so no rainbows are touched
							// even if some are held.
							passengerCarsHand[color.ordinal()] -= r.cost;
							for(int i = 0; i < r.cost; i++){
								passengerCarDeck.addToDiscardPile(color);
								payedBy[i] = color;
							}
						}
						// Pay
						passengerCars -= r.cost;
						// Marks only this entry; claimRoute marks the copy listed from the other
						// end.
						r.setClaimedBy(this.color);
						score += r.calcScore();
						claimedRoutes.add(r);
				
						return payedBy;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			throw new GameException(ErrorCode.RuleViolation);
		}
		
		/**
		 * Computed once and cached, so later changes to tickets or routes do not show up. Total =
		 * route points + points of completed tickets − points of uncompleted tickets. Example:
		 * route points 30, a completed 9 and an uncompleted 13 give 30 + 9 − 13 = 26. Both flags
		 * start false; computeFinalScores sets them.
		 */
		public PlayerScore getFinalScore() {
			if (finalScore != null) {
				return finalScore;
			}
			
			int pointsPassengerCars = score;
			int claimedTicketsScore = 0;
			int notClaimedTicketsScore = 0;
			List<DestinationTicket> claimedTickets = new ArrayList<DestinationTicket>();
			List<DestinationTicket> nonClaimedTickets = new ArrayList<DestinationTicket>();
			for (DestinationTicket r : this.destinationTickets) {
				// A ticket counts as completed when hasCompletedRoute finds its two cities joined
				// through this player's claimed routes.
				if (hasCompletedRoute(r.city1, r.city2)) {
					claimedTicketsScore += r.points;
					claimedTickets.add(r);
				} else {
					notClaimedTicketsScore += r.points;
					nonClaimedTickets.add(r);
				}
			}
			
			int totalScore = pointsPassengerCars + claimedTicketsScore - notClaimedTicketsScore;
	
			// Passes both the total and the route-only score, along with the longest path length
			// from getLongestRoute.
			finalScore = new PlayerScore(this.color, this.playerName,
					totalScore, score, getLongestRoute(), false, false,
					claimedTickets.toArray(new DestinationTicket[0]),
					nonClaimedTickets.toArray(new DestinationTicket[0]));
			return finalScore;
		}
		
		/**
		 * Rejects null with InternalError; otherwise adds one to that color's count.
		 */
		public synchronized void addPassengerCarCard(PassengerCarColor color) throws GameException {
			if (color != null) {
				passengerCarsHand[color.ordinal()]++;
			} else {
				throw new GameException(ErrorCode.InternalError);
			}
		}
		
		/**
		 * Replaces any earlier pending offer with the array that drawDestinationTicket fills after
		 * this call.
		 */
		public synchronized void setActiveDestinationTickets(DestinationTicket[] tickets) {
			activeDestinationTickets = tickets;
		}
	
		/**
		 * Index i of ticketsToKeep decides offer slot i. Kept tickets join the player's list and
		 * the returned array; the rest go to the bottom of the ticket deck in offer order. A
		 * shorter ticketsToKeep returns the uncovered tickets. Example: offer A, B, C with keep
		 * {true, false} keeps A and puts B then C at the bottom. The offer must have been set
		 * first.
		 */
		public synchronized DestinationTicket[] keepDestinationTickets(boolean[] ticketsToKeep) {
			List<DestinationTicket> tickets = new ArrayList<DestinationTicket>();
			for (int i = 0; i < activeDestinationTickets.length; i++) {
				if (i < ticketsToKeep.length && ticketsToKeep[i]) {
					destinationTickets.add(activeDestinationTickets[i]);
					tickets.add(activeDestinationTickets[i]);
				} else {
					destinationTicketDeck.addLast(activeDestinationTickets[i]);
				}
			}
			// Clearing the offer means a repeated call keeps and returns nothing.
			activeDestinationTickets = new DestinationTicket[0];
			
			return tickets.toArray(new DestinationTicket[0]);
		}
		
		/**
		 * Runs dfs from both ends of every board entry, not just claimed ones, and keeps the
		 * largest result; cities without claimed routes give 0. Example: claimed A–B cost 3 and
		 * B–C cost 2 give 5 from A, 3 from B and 5 from C, so the result is 5.
		 */
		public int getLongestRoute() {
			int maxDepth = 0;
			
			for (Route r : routes) {
				int depth1 = dfs(r.d1, new HashSet<Destination>(), 0);
				int depth2 = dfs(r.d2, new HashSet<Destination>(), 0);
				
				maxDepth = Math.max(depth1, maxDepth);
				maxDepth = Math.max(depth2, maxDepth);
			}
			
			return maxDepth;
		}
		
		// Follows every unvisited neighbor along the player's claimed routes
		public int dfs(Destination currentNode, Set<Destination> visited, int depth) {
			// Depth is the summed cost walked so far; the result is the longest of the paths
			// that go on from here.
			visited.add(currentNode);
			// A city with no unvisited claimed neighbor returns the depth it was reached with.
			int maxDepth = depth;
			for(Map.Entry<Destination, Integer> neighbor : getNeighborsByClaimedPlayer(currentNode).entrySet()) {
				if (!visited.contains(neighbor.getKey())) {
					maxDepth = Math.max(maxDepth, dfs(neighbor.getKey(), visited, depth+neighbor.getValue()));
				}
			}
			// Removing the city on the way out lets other branches pass through it. Each path
			// still visits a city at most once, so the search finds the longest simple path.
			visited.remove(currentNode);
			
			return maxDepth;
		}
		
		/**
		 * Breadth-first search over this player's claimed routes. Equal cities count as connected
		 * even with no routes. A city is marked visited when taken from the queue, not when added,
		 * so it can be queued more than once before it is expanded.
		 */
		public boolean hasCompletedRoute(Destination from, Destination to) {
			if (from == to) {
				return true;
			}
			LinkedList<Destination> openList = new LinkedList<Destination>();
			Set<Destination> visited = new HashSet<Destination>();
			
			openList.add(from);
			
			while (openList.size() > 0) {
				Destination next = openList.removeFirst();
				visited.add(next);
				if (next == to) {
					return true;
				}
				
				for (Destination neighbor : getNeighborsByClaimedPlayer(next).keySet()) {
					if (!visited.contains(neighbor)) {
						openList.add(neighbor);
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Maps each city one claimed track away to that track's cost. Both ends are checked
		 * because claimedRoutes holds one copy per track. Two claimed parallel tracks to the same
		 * city leave one map entry, and the later one's cost wins.
		 */
		public HashMap<Destination, Integer> getNeighborsByClaimedPlayer(Destination city) {
			HashMap<Destination, Integer> neighbors = new HashMap<Destination, Integer>();
			
			for (Route r : claimedRoutes) {
				if (r.d1 == city)
					neighbors.put(r.d2, r.cost);
				if (r.d2 == city)
					neighbors.put(r.d1, r.cost);
			}
			return neighbors;
		}
	}
	
	/**
	 * Creates a fresh card deck, fills and shuffles both decks, then registers the players in list
	 * order. Each player gets four cards and a three-ticket offer. The face-up row is dealt last,
	 * so starting hands come from the top of the shuffled deck.
	 */
	public synchronized void initBoard(List<Game.Player> allPlayers) throws GameException {
		passengerCarDeck = new PassengerCarDeck();
		initDestinationTicketDeck();
		System.out.println("d:\tShuffle decks");
		
		shuffleDeck(passengerCarDeck.passengerCarDeck);
		shuffleDeck(destinationTicketDeck);
		
		System.out.println("d:\tDeal starting hand");
		
		for (int p = 0; p < allPlayers.size(); p++) {
			Player player = allPlayers.get(p).player;
			// Registration must come before drawDestinationTicket, which looks the player up by
			// color and throws InternalError if it is missing.
			players.put(player.color, player);
			// Deal starting 4 cards
			for (int k = 0; k < 4; k++) {
				player.addPassengerCarCard(passengerCarDeck.drawFromPassengerCarDeck());
			}
			// Destination Tickets
			drawDestinationTicket(player.color);
		}

		passengerCarDeck.topUpFaceUpPassengerCarDeck();
	}
	
	/**
	 * One shared SecureRandom source for every shuffle.
	 */
	private static final Random SHUFFLE_RANDOM = new SecureRandom();
	
	/**
	 * Shuffles the given list in place nine times (i runs from 1 to 9).
	 */
	public static void shuffleDeck(List<?> deck) {
		for (int i = 1; i < 10; i++) {
			Collections.shuffle(deck, SHUFFLE_RANDOM);
		}
	}

	/**
	 * Appends 30 tickets in a fixed order; initBoard shuffles them afterwards. A different count
	 * only prints a message.
	 */
	public void initDestinationTicketDeck() {
		destinationTicketDeck.add(new DestinationTicket(Destination.Denver, Destination.ElPaso, 4));
		destinationTicketDeck.add(new DestinationTicket(Destination.KansasCity, Destination.Houston, 5));
		destinationTicketDeck.add(new DestinationTicket(Destination.NewYork, Destination.Atlanta, 6));
		destinationTicketDeck.add(new DestinationTicket(Destination.Chicago, Destination.NewOrleans, 7));
		destinationTicketDeck.add(new DestinationTicket(Destination.Calgary, Destination.SaltLakeCity, 7));
		destinationTicketDeck.add(new DestinationTicket(Destination.Helena, Destination.LosAngeles, 8));
		destinationTicketDeck.add(new DestinationTicket(Destination.Duluth, Destination.Houston, 8));
		destinationTicketDeck.add(new DestinationTicket(Destination.SaultStMarie, Destination.Nashville, 8));
		destinationTicketDeck.add(new DestinationTicket(Destination.Montreal, Destination.Atlanta, 9));
		destinationTicketDeck.add(new DestinationTicket(Destination.SaultStMarie, Destination.OklahomaCity, 9));
		destinationTicketDeck.add(new DestinationTicket(Destination.Seattle, Destination.LosAngeles, 9));
		destinationTicketDeck.add(new DestinationTicket(Destination.Chicago, Destination.SantaFe, 9));
		destinationTicketDeck.add(new DestinationTicket(Destination.Duluth, Destination.ElPaso, 10));
		destinationTicketDeck.add(new DestinationTicket(Destination.Toronto, Destination.Miami, 10));
		destinationTicketDeck.add(new DestinationTicket(Destination.Portland, Destination.Phoenix, 11));
		destinationTicketDeck.add(new DestinationTicket(Destination.Dallas, Destination.NewYork, 11));
		destinationTicketDeck.add(new DestinationTicket(Destination.Denver, Destination.Pittsburgh, 11));
		destinationTicketDeck.add(new DestinationTicket(Destination.Winnipeg, Destination.LittleRock, 11));
		destinationTicketDeck.add(new DestinationTicket(Destination.Winnipeg, Destination.Houston, 12));
		destinationTicketDeck.add(new DestinationTicket(Destination.Boston, Destination.Miami, 12));
		destinationTicketDeck.add(new DestinationTicket(Destination.Vancouver, Destination.SantaFe, 13));
		destinationTicketDeck.add(new DestinationTicket(Destination.Calgary, Destination.Phoenix, 13));
		destinationTicketDeck.add(new DestinationTicket(Destination.Montreal, Destination.NewOrleans, 13));
		destinationTicketDeck.add(new DestinationTicket(Destination.LosAngeles, Destination.Chicago, 16));
		destinationTicketDeck.add(new DestinationTicket(Destination.SanFrancisco, Destination.Atlanta, 17));
		destinationTicketDeck.add(new DestinationTicket(Destination.Portland, Destination.Nashville, 17));
		destinationTicketDeck.add(new DestinationTicket(Destination.Vancouver, Destination.Montreal, 20));
		destinationTicketDeck.add(new DestinationTicket(Destination.LosAngeles, Destination.Miami, 20));
		destinationTicketDeck.add(new DestinationTicket(Destination.LosAngeles, Destination.NewYork, 21));
		destinationTicketDeck.add(new DestinationTicket(Destination.Seattle, Destination.NewYork, 22));
			
		if (destinationTicketDeck.size() != 30) {
			System.err.println("Not enough cards");
		}
	}
	
	/**
	 * Each track is entered twice, once from each end, with the same cost and color. Parallel
	 * tracks are separate entries with different colors, for example Portland–SanFrancisco in
	 * Purple and Green. A Rainbow route takes any card color in payPassengerCards. No city pair
	 * has two parallel tracks of one color, so color alone picks out a track between a pair.
	 */
	public void initRoutes(){
		routes.add(new Route(Destination.Vancouver, Destination.Calgary, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Vancouver, Destination.Seattle, 1, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.Calgary, Destination.Vancouver, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Calgary, Destination.Seattle, 4, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Calgary, Destination.Helena, 4, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Calgary, Destination.Winnipeg, 6, PassengerCarColor.White));
		
		routes.add(new Route(Destination.Winnipeg, Destination.Calgary, 6, PassengerCarColor.White));
		routes.add(new Route(Destination.Winnipeg, Destination.Helena, 4, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Winnipeg, Destination.Duluth, 4, PassengerCarColor.Black));
		routes.add(new Route(Destination.Winnipeg, Destination.SaultStMarie, 6, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.SaultStMarie, Destination.Winnipeg, 6, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.SaultStMarie, Destination.Duluth, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.SaultStMarie, Destination.Toronto, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.SaultStMarie, Destination.Montreal, 5, PassengerCarColor.Black));
		
		routes.add(new Route(Destination.Montreal, Destination.SaultStMarie, 5, PassengerCarColor.Black));
		routes.add(new Route(Destination.Montreal, Destination.Toronto, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Montreal, Destination.NewYork, 3, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Montreal, Destination.Boston, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.Seattle, Destination.Vancouver, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Seattle, Destination.Calgary, 4, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Seattle, Destination.Portland, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Seattle, Destination.Helena, 6, PassengerCarColor.Yellow));
		
		routes.add(new Route(Destination.Portland, Destination.Seattle, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Portland, Destination.SanFrancisco, 5, PassengerCarColor.Purple));
		routes.add(new Route(Destination.Portland, Destination.SanFrancisco, 5, PassengerCarColor.Green));
		routes.add(new Route(Destination.Portland, Destination.SaltLakeCity, 6, PassengerCarColor.Blue));
		
		routes.add(new Route(Destination.SanFrancisco, Destination.Portland, 5, PassengerCarColor.Purple));
		routes.add(new Route(Destination.SanFrancisco, Destination.Portland, 5, PassengerCarColor.Green));
		routes.add(new Route(Destination.SanFrancisco, Destination.SaltLakeCity, 5, PassengerCarColor.White));
		routes.add(new Route(Destination.SanFrancisco, Destination.SaltLakeCity, 5, PassengerCarColor.Orange));
		routes.add(new Route(Destination.SanFrancisco, Destination.LosAngeles, 3, PassengerCarColor.Purple));
		routes.add(new Route(Destination.SanFrancisco, Destination.LosAngeles, 3, PassengerCarColor.Yellow));
		
		routes.add(new Route(Destination.SaltLakeCity, Destination.SanFrancisco, 5, PassengerCarColor.Orange));
		routes.add(new Route(Destination.SaltLakeCity, Destination.SanFrancisco, 5, PassengerCarColor.White));
		routes.add(new Route(Destination.SaltLakeCity, Destination.Portland, 6, PassengerCarColor.Blue));
		routes.add(new Route(Destination.SaltLakeCity, Destination.Helena, 3, PassengerCarColor.Purple));
		routes.add(new Route(Destination.SaltLakeCity, Destination.Denver, 3, PassengerCarColor.Red));
		routes.add(new Route(Destination.SaltLakeCity, Destination.Denver, 3, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.SaltLakeCity, Destination.LasVegas, 3, PassengerCarColor.Orange));
		
		routes.add(new Route(Destination.LosAngeles, Destination.SanFrancisco, 3, PassengerCarColor.Purple));
		routes.add(new Route(Destination.LosAngeles, Destination.SanFrancisco, 3, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.LosAngeles, Destination.LasVegas, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.LosAngeles, Destination.Phoenix, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.LosAngeles, Destination.ElPaso, 6, PassengerCarColor.Black));
		
		routes.add(new Route(Destination.LasVegas, Destination.SaltLakeCity, 3, PassengerCarColor.Orange));
		routes.add(new Route(Destination.LasVegas, Destination.LosAngeles, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.Helena, Destination.Calgary, 4, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Helena, Destination.SaltLakeCity, 3, PassengerCarColor.Purple));
		routes.add(new Route(Destination.Helena, Destination.Seattle, 6, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.Helena, Destination.Winnipeg, 4, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Helena, Destination.Duluth, 6, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Helena, Destination.Omaha, 5, PassengerCarColor.Red));
		routes.add(new Route(Destination.Helena, Destination.Denver, 4, PassengerCarColor.Green));
		
		routes.add(new Route(Destination.Phoenix, Destination.LosAngeles, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Phoenix, Destination.Denver, 5, PassengerCarColor.White));
		routes.add(new Route(Destination.Phoenix, Destination.SantaFe, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Phoenix, Destination.ElPaso, 3, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.SantaFe, Destination.Phoenix, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.SantaFe, Destination.Denver, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.SantaFe, Destination.OklahomaCity, 3, PassengerCarColor.Blue));
		routes.add(new Route(Destination.SantaFe, Destination.ElPaso, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.Denver, Destination.SaltLakeCity, 3, PassengerCarColor.Red));
		routes.add(new Route(Destination.Denver, Destination.SaltLakeCity, 3, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.Denver, Destination.Helena, 4, PassengerCarColor.Green));
		routes.add(new Route(Destination.Denver, Destination.Omaha, 4, PassengerCarColor.Purple));
		routes.add(new Route(Destination.Denver, Destination.KansasCity, 4, PassengerCarColor.Black));
		routes.add(new Route(Destination.Denver, Destination.KansasCity, 4, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Denver, Destination.OklahomaCity, 4, PassengerCarColor.Red));
		routes.add(new Route(Destination.Denver, Destination.SantaFe, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Denver, Destination.Phoenix, 5, PassengerCarColor.White));
		
		routes.add(new Route(Destination.OklahomaCity, Destination.SantaFe, 3, PassengerCarColor.Blue));
		routes.add(new Route(Destination.OklahomaCity, Destination.Denver, 4, PassengerCarColor.Red));
		routes.add(new Route(Destination.OklahomaCity, Destination.KansasCity, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.OklahomaCity, Destination.LittleRock, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.OklahomaCity, Destination.Dallas, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.OklahomaCity, Destination.ElPaso, 5, PassengerCarColor.Yellow));
		
		routes.add(new Route(Destination.ElPaso, Destination.LosAngeles, 6, PassengerCarColor.Black));
		routes.add(new Route(Destination.ElPaso, Destination.Phoenix, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.ElPaso, Destination.SantaFe, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.ElPaso, Destination.OklahomaCity, 5, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.ElPaso, Destination.Dallas, 4, PassengerCarColor.Red));
		routes.add(new Route(Destination.ElPaso, Destination.Houston, 6, PassengerCarColor.Green));
		
		routes.add(new Route(Destination.Dallas, Destination.ElPaso, 4, PassengerCarColor.Red));
		routes.add(new Route(Destination.Dallas, Destination.OklahomaCity, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Dallas, Destination.LittleRock, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Dallas, Destination.Houston, 1, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.Houston, Destination.ElPaso, 6, PassengerCarColor.Green));
		routes.add(new Route(Destination.Houston, Destination.Dallas, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Houston, Destination.NewOrleans, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.KansasCity, Destination.Denver, 4, PassengerCarColor.Black));
		routes.add(new Route(Destination.KansasCity, Destination.Denver, 4, PassengerCarColor.Orange));
		routes.add(new Route(Destination.KansasCity, Destination.Omaha, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.KansasCity, Destination.SaintLouis, 2, PassengerCarColor.Blue));
		routes.add(new Route(Destination.KansasCity, Destination.SaintLouis, 2, PassengerCarColor.Purple));
		routes.add(new Route(Destination.KansasCity, Destination.OklahomaCity, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.LittleRock, Destination.OklahomaCity, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.LittleRock, Destination.SaintLouis, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.LittleRock, Destination.Nashville, 3, PassengerCarColor.White));
		routes.add(new Route(Destination.LittleRock, Destination.NewOrleans, 3, PassengerCarColor.Green));
		routes.add(new Route(Destination.LittleRock, Destination.Dallas, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.NewOrleans, Destination.Houston, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.NewOrleans, Destination.LittleRock, 3, PassengerCarColor.Green));
		routes.add(new Route(Destination.NewOrleans, Destination.Atlanta, 4, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.NewOrleans, Destination.Atlanta, 4, PassengerCarColor.Orange));
		routes.add(new Route(Destination.NewOrleans, Destination.Miami, 6, PassengerCarColor.Red));
		
		routes.add(new Route(Destination.Duluth, Destination.Helena, 6, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Duluth, Destination.Winnipeg, 4, PassengerCarColor.Black));
		routes.add(new Route(Destination.Duluth, Destination.SaultStMarie, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Duluth, Destination.Toronto, 6, PassengerCarColor.Purple));
		routes.add(new Route(Destination.Duluth, Destination.Chicago, 3, PassengerCarColor.Red));
		routes.add(new Route(Destination.Duluth, Destination.Omaha, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.Omaha, Destination.Helena, 5, PassengerCarColor.Red));
		routes.add(new Route(Destination.Omaha, Destination.Duluth, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Omaha, Destination.Chicago, 4, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Omaha, Destination.KansasCity, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Omaha, Destination.Denver, 4, PassengerCarColor.Purple));
		
		routes.add(new Route(Destination.SaintLouis, Destination.KansasCity, 2, PassengerCarColor.Purple));
		routes.add(new Route(Destination.SaintLouis, Destination.KansasCity, 2, PassengerCarColor.Blue));
		routes.add(new Route(Destination.SaintLouis, Destination.Chicago, 2, PassengerCarColor.Green));
		routes.add(new Route(Destination.SaintLouis, Destination.Chicago, 2, PassengerCarColor.White));
		routes.add(new Route(Destination.SaintLouis, Destination.Pittsburgh, 5, PassengerCarColor.Green));
		routes.add(new Route(Destination.SaintLouis, Destination.Nashville, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.SaintLouis, Destination.LittleRock, 2, PassengerCarColor.Rainbow));
	
		routes.add(new Route(Destination.Chicago, Destination.Omaha, 4, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Chicago, Destination.Duluth, 3, PassengerCarColor.Red));
		routes.add(new Route(Destination.Chicago, Destination.Toronto, 4, PassengerCarColor.White));
		routes.add(new Route(Destination.Chicago, Destination.Pittsburgh, 3, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Chicago, Destination.Pittsburgh, 3, PassengerCarColor.Black));
		routes.add(new Route(Destination.Chicago, Destination.SaintLouis, 2, PassengerCarColor.White));
		routes.add(new Route(Destination.Chicago, Destination.SaintLouis, 2, PassengerCarColor.Green));
		
		routes.add(new Route(Destination.Toronto, Destination.Duluth, 6, PassengerCarColor.Purple));
		routes.add(new Route(Destination.Toronto, Destination.SaultStMarie, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Toronto, Destination.Montreal, 3, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Toronto, Destination.Pittsburgh, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Toronto, Destination.Chicago, 4, PassengerCarColor.White));

		routes.add(new Route(Destination.Pittsburgh, Destination.Chicago, 3, PassengerCarColor.Black));
		routes.add(new Route(Destination.Pittsburgh, Destination.Chicago, 3, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Pittsburgh, Destination.Toronto, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Pittsburgh, Destination.NewYork, 2, PassengerCarColor.White));
		routes.add(new Route(Destination.Pittsburgh, Destination.NewYork, 2, PassengerCarColor.Green));
		routes.add(new Route(Destination.Pittsburgh, Destination.Washington, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Pittsburgh, Destination.Raleigh, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Pittsburgh, Destination.Nashville, 4, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.Pittsburgh, Destination.SaintLouis, 5, PassengerCarColor.Green));

		routes.add(new Route(Destination.Nashville, Destination.SaintLouis, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Nashville, Destination.Pittsburgh, 4, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.Nashville, Destination.Raleigh, 3, PassengerCarColor.Black));
		routes.add(new Route(Destination.Nashville, Destination.Atlanta, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Nashville, Destination.LittleRock, 3, PassengerCarColor.White));

		routes.add(new Route(Destination.Raleigh, Destination.Nashville, 3, PassengerCarColor.Black));
		routes.add(new Route(Destination.Raleigh, Destination.Pittsburgh, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Raleigh, Destination.Washington, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Raleigh, Destination.Charleston, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Raleigh, Destination.Atlanta, 2, PassengerCarColor.Rainbow));

		routes.add(new Route(Destination.Atlanta, Destination.Nashville, 1, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Atlanta, Destination.Raleigh, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Atlanta, Destination.Charleston, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Atlanta, Destination.Miami, 5, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Atlanta, Destination.NewOrleans, 4, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Atlanta, Destination.NewOrleans, 4, PassengerCarColor.Yellow));
		
		routes.add(new Route(Destination.Miami, Destination.NewOrleans, 6, PassengerCarColor.Red));
		routes.add(new Route(Destination.Miami, Destination.Atlanta, 5, PassengerCarColor.Blue));
		routes.add(new Route(Destination.Miami, Destination.Charleston, 4, PassengerCarColor.Purple));

		routes.add(new Route(Destination.Charleston, Destination.Atlanta, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Charleston, Destination.Raleigh, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Charleston, Destination.Miami, 4, PassengerCarColor.Purple));

		routes.add(new Route(Destination.Washington, Destination.Pittsburgh, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Washington, Destination.NewYork, 2, PassengerCarColor.Orange));
		routes.add(new Route(Destination.Washington, Destination.NewYork, 2, PassengerCarColor.Black));
		routes.add(new Route(Destination.Washington, Destination.Raleigh, 2, PassengerCarColor.Rainbow));
		
		routes.add(new Route(Destination.NewYork, Destination.Montreal, 3, PassengerCarColor.Blue));
		routes.add(new Route(Destination.NewYork, Destination.Boston, 2, PassengerCarColor.Yellow));
		routes.add(new Route(Destination.NewYork, Destination.Boston, 2, PassengerCarColor.Red));
		routes.add(new Route(Destination.NewYork, Destination.Washington, 2, PassengerCarColor.Black));
		routes.add(new Route(Destination.NewYork, Destination.Washington, 2, PassengerCarColor.Orange));
		routes.add(new Route(Destination.NewYork, Destination.Pittsburgh, 2, PassengerCarColor.Green));
		routes.add(new Route(Destination.NewYork, Destination.Pittsburgh, 2, PassengerCarColor.White));
		
		routes.add(new Route(Destination.Boston, Destination.Montreal, 2, PassengerCarColor.Rainbow));
		routes.add(new Route(Destination.Boston, Destination.NewYork, 2, PassengerCarColor.Red));
		routes.add(new Route(Destination.Boston, Destination.NewYork, 2, PassengerCarColor.Yellow));
	
		// Every Destination gets a list, even one with no tracks, so routesMap.get never returns
		// null for an enum value.
		for (Destination d : Destination.values()) {
			routesMap.put(d, new ArrayList<Route>());
		}
		
		// Each entry is filed under both d1 and d2.
		for (Route r : routes) {
			routesMap.get(r.d1).add(r);
			routesMap.get(r.d2).add(r);
		}
	}
	
	
	/**
	 * Delegates to the deck; initBoard must have created it.
	 */
	public boolean isPassengerCarDeckEmpty() {
		return passengerCarDeck.isEmpty();
	}
	
	/**
	 * An unknown player color gives NoCardLeft, not a separate code. The card leaves the deck
	 * before it reaches the hand.
	 */
	public PassengerCarColor drawHiddenPassengerCarDeck(PlayerColor color) throws GameException {
		Player player = players.get(color);
		
		if (player != null) {
			PassengerCarColor card = passengerCarDeck.drawFromPassengerCarDeck();
			player.addPassengerCarCard(card);
			return card;
		}
		throw new GameException(ErrorCode.NoCardLeft);
	}
	
	/**
	 * Same pattern as the hidden draw; the face-up and rainbow rules are checked inside the deck's
	 * method.
	 */
	public PassengerCarColor drawFaceUpPassengerCarDeck(PlayerColor color, PassengerCarColor passengerCarColor, boolean firstDraw) throws GameException {
		Player player = players.get(color);
		
		if (player != null) {
			PassengerCarColor card = passengerCarDeck.drawFaceUpPassengerCarDeck(passengerCarColor, firstDraw);
			player.addPassengerCarCard(card);
			return card;
		}
		throw new GameException(ErrorCode.NoCardLeft);
	}
	
	/**
	 * First rejects a claim that conflicts with an existing one. Then it tries each free entry
	 * listed from d1 to d2 in list order; when payPassengerCards refuses one, it moves on to the
	 * next parallel track. Example: NewYork to Boston paid in Red skips the Yellow entry, which is
	 * refused for color, and takes the Red one. On success the matching reverse entry is marked as
	 * well.
	 */
	public ClaimRouteResp claimRoute(PlayerColor playerColor, Destination d1, Destination d2, PassengerCarColor color) throws GameException {
		Player player = players.get(playerColor);
		if (player != null) {
			// Check if route has already been claimed by our player
			boolean threePlayersGame = players.size() <= 3;
			
			// Only entries listed from d1 to d2 match; a claim also marks the same track listed
			// from d2, so a track is claimed from both ends.
			for (Route r : routesMap.get(d1)) {
				if (r.d2 == d2 && r.claimedBy == playerColor ||
						 r.d2 == d2 && r.claimedBy != null && threePlayersGame) {
					throw new GameException(ErrorCode.DoubleRouteClaimed);
				}
			}
	
			// Takes the first free track that the given color can pay for.
			for (Route r1 : routesMap.get(d1)) {
				if (r1.d2 == d2 && r1.claimedBy == null) {
					PassengerCarColor[] payedBy;
					try {
						payedBy = player.payPassengerCards(color, r1);
					} catch (GameException e) {
						continue;
					}
					// Finds the reverse entry of the same track by color, since parallel tracks
					// between a pair never share a color.
					for (Route r2 : routesMap.get(d2)) {
						if (r2.d2 == d1 && r2.color == r1.color) {
							r2.setClaimedBy(playerColor);
							break;
						}
					}
					// Reports r1's ends and color together with the cards spent.
					return new ClaimRouteResp(playerColor, r1.d1, r1.d2, r1.color, payedBy);
				}
			}
		}
		throw new GameException(ErrorCode.RuleViolation);
	}

	/**
	 * Offers up to three tickets from the top of the deck: fewer when the deck is short, and an
	 * empty array when it is empty. The array is stored as the player's offer before it is filled,
	 * so the stored offer and the returned array are the same filled array.
	 */
	public DestinationTicket[] drawDestinationTicket(PlayerColor playerColor) throws GameException {
		Player player = players.get(playerColor);
		if (player != null) {
			DestinationTicket[] activeTickets = new DestinationTicket[Math.min(destinationTicketDeck.size(), 3)];
			player.setActiveDestinationTickets(activeTickets);
			
			for (int drawn = 0; drawn < activeTickets.length; drawn++) {
				activeTickets[drawn] = destinationTicketDeck.removeFirst();
			}
			
			return activeTickets;
		}
		
		// An unknown player color gives InternalError here.
		throw new GameException(ErrorCode.InternalError);
	}
	
	/**
	 * At least two tickets must be kept at the start of the game and one later. Only true entries
	 * within the offer's length count. Example: a three-ticket start offer with keep {true, false,
	 * true} counts 2 and passes. A start offer of a single ticket can never reach 2 and always
	 * gives RuleViolation.
	 */
	public DestinationTicket[] claimDestinationTickets(PlayerColor playerColor, boolean[] keep, boolean startOfGame) throws GameException {
		int toKeep = startOfGame ? 2 : 1;
		Player player = players.get(playerColor);
		if (player != null) {
			int count = 0;
			for (int i = 0; i < keep.length && i < player.activeDestinationTickets.length; i++) {
				count += keep[i] ? 1 : 0;
			}
			if (count >= toKeep) {
				return player.keepDestinationTickets(keep);
			}
		}
		throw new GameException(ErrorCode.RuleViolation);
	}
	
	/**
	 * True as soon as any one player has 2 or fewer cars left; it checks players only, not whose
	 * turn it is.
	 */
	public boolean lastRound() {
		for (Player p: players.values()) {
			if (p.passengerCars <= 2)
				return true;
		}
		return false;
	}

	/**
	 * Returns the live deck object, not a copy.
	 */
	public PassengerCarDeck getPassengerCarDeck() {
		return passengerCarDeck;
	}
}
