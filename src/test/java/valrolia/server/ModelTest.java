/*
 * Unit tests for Model's card payment, route claiming and final scoring. init() builds a fresh
 * Model, deck and Blue player before each test. after() then checks invariants: no negative hand
 * counts, and, if p claimed the shared route, a discard pile equal to its cost, 45 minus cost cars
 * left, and a score equal to calcScore(). Later tests seat players into m.players with seat(),
 * claim through m.claimRoute, and check refusals by error code with assertClaimRefused.
 */
package valrolia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valrolia.server.Model.GameException;
import valrolia.server.Model.Player;
import valrolia.server.Protocol.ClaimRouteResp;
import valrolia.server.Protocol.Destination;
import valrolia.server.Protocol.ErrorCode;
import valrolia.server.Protocol.PassengerCarColor;
import valrolia.server.Protocol.PlayerColor;
import valrolia.server.Protocol.Route;

public class ModelTest {
	Model m;
	Player p;
	Route route;

	@Before
	public void init() {
		m = new Model();
		// The deck is created explicitly because after() and testCorrectClaim read its discard
		// pile.
		m.passengerCarDeck = m.new PassengerCarDeck();
		p = m.new Player("A");
		// Set so that the claimedBy checks in after() and the tests can compare against it.
		p.color = PlayerColor.Blue;
		// A standalone Blue route of cost 3, built here rather than taken from the model's route
		// list.
		route = new Route(Destination.Vancouver, Destination.Calgary, 3, PassengerCarColor.Blue);
	}

	@After
	public void after() {
		for (int hc : p.passengerCarsHand) {
			assertTrue(hc >= 0);
		}
		assertTrue(p.passengerCars >= 0);
		// The checks apply only when p holds the route. A test that replaces route, such as
		// testClaimGray, is checked against its own new route.
		if (route.claimedBy == p.color) {
			assertTrue(m.passengerCarDeck.discardPile.size() == route.cost);
			assertTrue(p.passengerCars == 45 - route.cost);
			assertTrue(p.score == route.calcScore());//calcScore calculates the score in accordance to the route (i.e. how many points it's worth to the player p)
		}
	}

	@Test
	public void testPlayer() {

	}

	@Test
	public void testWrongClaim() {
		// paying a blue route with green cards must fail
		// and leave the route unclaimed
		try {
			for (int i = 0; i < route.cost; i++) {
				p.addPassengerCarCard(PassengerCarColor.Green);
			}
		} catch (GameException e) {
			// Fails the test if merely adding cards throws, so the only exception that counts is
			// the one from paying.
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(PassengerCarColor.Green, route);
		} catch (GameException e) {
			raised = true;
		}
		assertTrue(raised);
		assertTrue(route.claimedBy == null);
	}

	@Test
	public void testWrongClaimNotEnough() {
		// paying without any cards in hand must fail
		// and leave the route unclaimed
		boolean raised = false;
		try {
			p.payPassengerCards(PassengerCarColor.Blue, route);
		} catch (GameException e) {
			raised = true;
		}
		assertTrue(raised);
		assertTrue(route.claimedBy == null);
	}

	/**
	 * The route is already held by Black. Even a full matching hand must be refused, and the owner
	 * must stay Black.
	 */
	@Test
	public void testDoubleClaim() {
		try {
			for (int i = 0; i < route.cost; i++) {
				p.addPassengerCarCard(route.color);
			}
		} catch (GameException e) {
			assertFalse(true);
		}
		route.claimedBy = PlayerColor.Black;
		boolean raised = false;
		try {
			p.payPassengerCards(PassengerCarColor.Blue, route);
		} catch (GameException e) {
			raised = true;
		}
		assertTrue(raised);
		assertTrue(route.claimedBy == PlayerColor.Black);
	}

	/**
	 * Three Blue cards pay the Blue route of cost 3. All three go to the discard pile, and after()
	 * then expects 42 cars left.
	 */
	@Test
	public void testCorrectClaim() {
		try {
			for (int i = 0; i < route.cost; i++) {
				p.addPassengerCarCard(route.color);
			}
		} catch (GameException e) {
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(route.color, route);
		} catch (GameException e) {
			raised = true;
		}
		assertFalse(raised);
		assertTrue(route.claimedBy == p.color);
		assertTrue(m.passengerCarDeck.discardPile.size() == route.cost);
	}

	/**
	 * Three Rainbow cards alone are enough to pay a colored route.
	 */
	@Test
	public void testClaimRainbow() {
		try {
			for (int i = 0; i < route.cost; i++) {
				p.addPassengerCarCard(PassengerCarColor.Rainbow);
			}
		} catch (GameException e) {
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(route.color, route);
		} catch (GameException e) {
			raised = true;
		}
		assertFalse(raised);
		assertTrue(route.claimedBy == p.color);
	}

	/**
	 * With cost 3, this is 2 Blue plus 1 Rainbow. The mix must pay the Blue route.
	 */
	@Test
	public void testClaimMixedWithRainbow() {
		try {
			for (int i = 0; i < route.cost - 1; i++) {
				p.addPassengerCarCard(route.color);
			}
			p.addPassengerCarCard(PassengerCarColor.Rainbow);
		} catch (GameException e) {
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(route.color, route);
		} catch (GameException e) {
			raised = true;
		}
		assertFalse(raised);
		assertTrue(route.claimedBy == p.color);
	}

	@Test
	public void testPayByHalveRainbow() {
		try {
			// Integer division gives 3 / 2 = 1, so one Rainbow card faces a cost of 3 and must be
			// refused.
			for (int i = 0; i < route.cost / 2; i++) {
				p.addPassengerCarCard(PassengerCarColor.Rainbow);
			}
		} catch (GameException e) {
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(PassengerCarColor.Rainbow, route);
		} catch (GameException e) {
			raised = true;
		}
		assertTrue(raised);
		assertTrue(route.claimedBy == null);
	}

	@Test
	public void testClaimGray() {
		// In this game a Rainbow route color stands for gray, so any single color of enough cards
		// must pay it.
		route = new Route(Destination.Vancouver, Destination.Calgary, 3, PassengerCarColor.Rainbow);
		try {
			for (int i = 0; i < route.cost; i++) {
				p.addPassengerCarCard(PassengerCarColor.Blue);
			}
		} catch (GameException e) {
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(PassengerCarColor.Blue, route);
		} catch (GameException e) {
			raised = true;
		}
		assertFalse(raised);
		assertTrue(route.claimedBy == p.color);
	}

	@Test
	public void testTooLong() {
		// The cost is one more than p's remaining cars. The hand is big enough, so only the car
		// count can cause the refusal.
		route = new Route(Destination.Vancouver, Destination.Calgary, p.passengerCars + 1, PassengerCarColor.Blue);
		try {
			for (int i = 0; i < route.cost; i++) {
				p.addPassengerCarCard(route.color);
			}
		} catch (GameException e) {
			assertFalse(true);
		}
		boolean raised = false;
		try {
			p.payPassengerCards(route.color, route);
		} catch (GameException e) {
			raised = true;
		}
		assertTrue(raised);
		assertTrue(route.claimedBy == null);
	}

	/**
	 * Seats a board player holding count cards of one color, as initBoard seats them.
	 */
	Player seat(PlayerColor color, PassengerCarColor cards, int count) throws GameException {
		// Registers the player in m.players under its color, which is how claimRoute finds it and
		// how the number of seated players is counted.
		Player q = m.new Player(color.toString());
		q.color = color;
		m.players.put(color, q);
		for (int i = 0; i < count; i++) {
			q.addPassengerCarCard(cards);
		}
		return q;
	}

	void assertClaimRefused(ErrorCode errorCode, PlayerColor player, Destination d1, Destination d2, PassengerCarColor color) {
		// assertThrows returns the thrown GameException, so its errorCode can be compared with the
		// expected one.
		assertEquals(errorCode, assertThrows(GameException.class, () -> m.claimRoute(player, d1, d2, color)).errorCode);
	}

	/**
	 * A track claimed from one end is claimed from the other too: in a two-player game neither
	 * its owner nor the other player gets it again.
	 */
	@Test
	public void testClaimRouteOnceFromBothEnds() throws GameException {
		// Seating Red as well makes this a two-player game. Blue's claim must score 2, and both
		// reversed claims must fail with DoubleRouteClaimed.
		Player blue = seat(PlayerColor.Blue, PassengerCarColor.Green, 4);
		seat(PlayerColor.Red, PassengerCarColor.Green, 2);
		m.claimRoute(PlayerColor.Blue, Destination.Pittsburgh, Destination.Raleigh, PassengerCarColor.Green);

		assertClaimRefused(ErrorCode.DoubleRouteClaimed, PlayerColor.Red, Destination.Raleigh, Destination.Pittsburgh, PassengerCarColor.Green);
		assertClaimRefused(ErrorCode.DoubleRouteClaimed, PlayerColor.Blue, Destination.Raleigh, Destination.Pittsburgh, PassengerCarColor.Green);
		assertEquals(2, blue.score);
	}

	/**
	 * SaltLakeCity to Denver has a Red and a Yellow track. In a four-player game Yellow cards
	 * claim the yellow one, which is then taken from both ends, and the red one stays free.
	 */
	@Test
	public void testClaimDoubleRouteByColor() throws GameException {
		// Four seated players make this a four-player game. The claim must report a Yellow route
		// and three Yellow cards paid.
		seat(PlayerColor.Yellow, PassengerCarColor.Yellow, 3);
		Player blue = seat(PlayerColor.Blue, PassengerCarColor.Yellow, 3);
		seat(PlayerColor.Red, PassengerCarColor.Red, 0);
		seat(PlayerColor.Green, PassengerCarColor.Red, 0);

		ClaimRouteResp resp = m.claimRoute(PlayerColor.Yellow, Destination.SaltLakeCity, Destination.Denver, PassengerCarColor.Yellow);
		assertEquals(PassengerCarColor.Yellow, resp.routeColor);
		assertArrayEquals(new PassengerCarColor[] {PassengerCarColor.Yellow, PassengerCarColor.Yellow, PassengerCarColor.Yellow}, resp.passengerCarColors);

		// The Yellow track must now be refused even from the Denver end. After Blue gets 3 Red
		// cards, it must still be able to claim the Red track.
		assertClaimRefused(ErrorCode.RuleViolation, PlayerColor.Blue, Destination.Denver, Destination.SaltLakeCity, PassengerCarColor.Yellow);
		for (int i = 0; i < 3; i++) {
			blue.addPassengerCarCard(PassengerCarColor.Red);
		}
		assertEquals(PassengerCarColor.Red, m.claimRoute(PlayerColor.Blue, Destination.Denver, Destination.SaltLakeCity, PassengerCarColor.Red).routeColor);
	}

	/**
	 * Takes cities in pairs and claims each pair with Rainbow cards. An odd number of cities
	 * throws on the missing partner.
	 */
	void claimAll(PlayerColor player, Destination... cities) throws GameException {
		for (int i = 0; i < cities.length; i += 2) {
			m.claimRoute(player, cities[i], cities[i + 1], PassengerCarColor.Rainbow);
		}
	}

	/**
	 * The longest route is the longest path over the claimed routes, whichever branch the walk
	 * meets first: SanFrancisco, SaltLakeCity, Denver, SantaFe, OklahomaCity, KansasCity is 15.
	 */
	@Test
	public void testLongestRoute() throws GameException {
		// Twenty Rainbow cards cover all six claims. Denver–Phoenix is the side branch left out of
		// the expected length of 15.
		Player blue = seat(PlayerColor.Blue, PassengerCarColor.Rainbow, 20);
		claimAll(PlayerColor.Blue, Destination.SanFrancisco, Destination.SaltLakeCity, Destination.SaltLakeCity, Destination.Denver,
				Destination.Denver, Destination.Phoenix, Destination.Denver, Destination.SantaFe,
				Destination.SantaFe, Destination.OklahomaCity, Destination.OklahomaCity, Destination.KansasCity);
		assertEquals(15, blue.getFinalScore().longestRouteLength);
	}

	/**
	 * Red has fewer route points but the longest route; with its 10-point bonus it wins.
	 */
	@Test
	public void testWinnerAfterLongestRouteBonus() throws GameException {
		Player blue = seat(PlayerColor.Blue, PassengerCarColor.Rainbow, 6);
		Player red = seat(PlayerColor.Red, PassengerCarColor.Rainbow, 8);
		claimAll(PlayerColor.Blue, Destination.Seattle, Destination.Helena);
		claimAll(PlayerColor.Red, Destination.SanFrancisco, Destination.SaltLakeCity, Destination.SaltLakeCity, Destination.Denver);
		// Must run before totalScore and winner are read. Red's 24 is 14 route points plus the
		// 10-point bonus, which beats Blue's 15.
		m.computeFinalScores();

		assertEquals(15, blue.getFinalScore().totalScore);
		assertEquals(24, red.getFinalScore().totalScore);
		assertTrue(red.getFinalScore().winner && red.getFinalScore().longestRoute);
		assertFalse(blue.getFinalScore().winner);
	}
}
