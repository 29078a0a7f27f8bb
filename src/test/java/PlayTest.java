/*
 * Plays level 1 in tests that run in name order on one shared game, so each starts where the last
 * one left off, and t9 runs last even though it is written earlier. newGame starts the level once
 * and reads leader and cursor from GameState, and LevelFlowTest reuses them too. The squad is
 * moved by writing the cursor's position while the loop is held and then waiting for the leader.
 * Map, route, bounds and checkpoint rules are checked by calling the game's static methods
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 played from New game; the tests run in order on the one level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * Package-visible so LevelFlowTest can set them when it starts a level of its own.
    */
   static Object leader;
   static Object cursor;

   static Object state(String field) throws Exception {
      return Emulator.game("GameState").getField(field).get(null);
   }

   static int field(Object sprite, String name) throws Exception {
      // Going through Number lets byte, short and int fields all read as int.
      return ((Number) sprite.getClass().getField(name).get(sprite)).intValue();
   }

   static void put(Object sprite, String name, int value) throws Exception {
      java.lang.reflect.Field f = sprite.getClass().getField(name);
      // Reflection widens but never narrows, so a short field needs a Short; every other field is
      // given an Integer.
      f.set(sprite, f.getType() == short.class ? (Object) (short) value : (Object) value);
   }

   static Object sprite(int index) throws Exception {
      return ((Object[]) Emulator.get("levelSprites"))[index];
   }

   /** Puts the cursor on a spot, as the arrow keys would in many presses. */
   static void cursorTo(int x, int y) throws Exception {
      // Both coordinates change while the loop is held, so it never acts on half a move.
      Emulator.pause();
      put(cursor, "posX", x);
      put(cursor, "posY", y);
      Emulator.resume();
   }

   static boolean leaderNear(int x, int y, long millis) throws Exception {
      // Near means a Manhattan distance under 30: a leader at 410, 440 is 10 + 10 = 20 from 400,
      // 430.
      return Emulator.await(() -> Math.abs(field(leader, "posX") - x) + Math.abs(field(leader, "posY") - y) < 30, millis);
   }

   /** Puts the cursor on a sprite, dy above its feet, and presses 5 once the cursor holds it. */
   static boolean pointAndAct(Object sprite, int dy) throws Exception {
      // Each try places the cursor again, since the sprite may move, and waits 150 ms. It presses
      // 5 only once the cursor has grabbed the sprite and succeeds when GameState's target is that
      // sprite; tries go on for up to 5 s.
      return Emulator.await(() -> {
         cursorTo(field(sprite, "posX"), field(sprite, "posY") - dy);
         Thread.sleep(150);
         if (state("grabbed") == sprite) {
            Emulator.key(-5);
         }
         return state("target") == sprite;
      }, 5000);
   }

   @BeforeClass
   public static void newGame() throws Exception {
      // unlock(0) makes row 0 New game; screen 24 shows at once and gives way to 25 once the level
      // is loaded.
      MenuTest.unlock(0);
      MenuTest.moveTo(0);
      Emulator.key(-5);
      assertEquals(24, Emulator.screen());
      assertTrue("the loading bar fills", Emulator.await(() -> Emulator.screen() == 25, 20000));
      Emulator.key(-5);
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 2000));
      leader = state("leader");
      cursor = state("cursor");
      toPlay();
   }

   /**
    * Skips a camera pan and closes an objective box with the left soft key, and fast-forwards a
    * script with 5, as a player does.
    */
   static void toPlay() throws Exception {
      for (int i = 0; i < 20 && (Byte) Emulator.get("gameMode") != 0; i++) {
         // A running script, where scriptTracks is not null, is fast-forwarded with 5. Anything
         // else gets the left soft key, until gameMode is 0 or 20 presses are spent.
         Emulator.key(Emulator.get("scriptTracks") != null ? -5 : -6);
         Thread.sleep(300);
      }
      assertEquals((byte) 0, Emulator.get("gameMode"));
      awaitStill();
   }

   /** Waits until the leader stands still, where the cursor is. */
   static void awaitStill() throws Exception {
      // Starting from -1, -1 means the first sample never counts as still; after that, the leader
      // is still when two samples 200 ms apart match.
      int[] last = {-1, -1};
      Object walker = state("leader");
      assertTrue("the squad stands", Emulator.await(() -> {
         Thread.sleep(200);
         boolean still = field(walker, "posX") == last[0] && field(walker, "posY") == last[1];
         last[0] = field(walker, "posX");
         last[1] = field(walker, "posY");
         return still;
      }, 10000));
   }

   @Test
   public void t1_theLevelLoadsToPlay() throws Exception {
      assertEquals(13, ((Object[]) Emulator.get("levelSprites")).length);
      assertNotNull(leader);
      assertEquals("two units", 2, state("inputMode"));
      assertEquals((byte) 0, Emulator.get("currentStage"));
      assertEquals("a HUD icon inside the strip under the view", 0x808080, Emulator.pixel(113, 309));
   }

   @Test
   public void t2_aKeyMovesTheCursorAndTheSquadWalksToItAroundTheWall() throws Exception {
      int x = field(cursor, "posX");
      Emulator.key(-4);
      assertTrue("right moves the cursor", field(cursor, "posX") > x);
      cursorTo(420, 300);
      assertTrue("the leader goes over the top of the wall", leaderNear(420, 300, 30000));
   }

   @Test
   public void t3_theGuardSeesTheSquadFightsItAndFallsToIt() throws Exception {
      Object guard = sprite(1);
      assertTrue("alerted by the squad in sight", Emulator.await(() -> field(guard, "mode") == 1, 10000));
      // Either unit may be struck, the leader or sprite 3, and both start at 200 hp.
      assertTrue("it strikes a unit", Emulator.await(() -> field(leader, "hp") < 200 || field(sprite(3), "hp") < 200, 10000));
      // killedCount is a static of the Sprite class, read before and after to count exactly one
      // fall.
      Object killed = Emulator.game("Sprite").getField("killedCount").get(null);
      assertTrue("5 on the guard under the cursor", pointAndAct(guard, 8));
      assertTrue("the guard falls", Emulator.await(() -> field(guard, "hp") <= 0, 10000));
      assertEquals((Integer) killed + 1, Emulator.game("Sprite").getField("killedCount").get(null));
      assertEquals(1, field(guard, "result"));
   }

   @Test
   public void t4_fiveOnTheSwitchThrowsIt() throws Exception {
      Object lever = sprite(6);
      assertTrue(pointAndAct(lever, 6));
      // The leader first has to walk to the switch, hence the 30 s wait for its flag.
      assertTrue("the leader walks to it and throws it", Emulator.await(() -> field(lever, "flag") == 1, 30000));
   }

   @Test
   public void t9_theExitTakesTheSquadIntoTheNextArea() throws Exception {
      // Starts from free play through toPlay, whatever mode the tests before left the level in.
      toPlay();
      cursorTo(400, 430);
      assertTrue("the letterbox closes", Emulator.await(() -> Emulator.screen() == 9, 30000));
      assertTrue(Emulator.await(() -> Emulator.screen() == 0, 5000));
      assertEquals((byte) 1, Emulator.get("currentStage"));
      assertTrue("the squad stands at the area's entry", field(leader, "posX") >= 640);
      assertTrue("the HUD strip is back", Emulator.await(() -> Emulator.pixel(0, 309) == 0x345A6C, 1000));
   }

   private static final Class<?>[] FOUR_INTS_BOOLEAN_INT = {int.class, int.class, boolean.class, int.class};
   private static final Class<?>[] SEVEN = {int.class, int.class, int.class, int.class, int.class, int.class, int[].class};

   @Test
   public void t5_wallsBlockWalkingAndSight() throws Exception {
      int[] hit = new int[2];
      // The returned byte grades cells: 0 is open floor, any value above 4 is taken as wall, and a
      // point left of the map gives 7.
      assertTrue("a wall cell", (Byte) Emulator.call("getCollision", FOUR_INTS_BOOLEAN_INT, 248, 300, true, 55) > 4);
      assertEquals("open floor", (byte) 0, Emulator.call("getCollision", FOUR_INTS_BOOLEAN_INT, 200, 300, true, 55));
      assertEquals("off the map", (byte) 7, Emulator.call("getCollision", FOUR_INTS_BOOLEAN_INT, -20, 300, true, 55));
      // sweepLine is true when the segment meets something: the line east to 300, 300 crosses the
      // wall at 248, while the one north to 200, 150 stays on floor.
      assertEquals("through the wall", true, Emulator.call("sweepLine", SEVEN, 200, 300, 300, 300, 6, 55, hit));
      assertEquals("along the floor", false, Emulator.call("sweepLine", SEVEN, 200, 300, 200, 150, 6, 55, hit));
   }

   @Test
   public void t6_theRouteLeadsThroughTheLinkBetweenZones() throws Exception {
      Class<?>[] path = {Emulator.game("Sprite"), int.class, int.class, byte[].class};
      // A bare Sprite is set up as a walker on a path in zone 0, with -1 as its second zone.
      Object walker = Emulator.game("Sprite").getConstructor().newInstance();
      put(walker, "posX", 80);
      put(walker, "posY", 400);
      Emulator.pause();
      try {
         walker.getClass().getField("onPath").set(walker, true);
         walker.getClass().getField("zoneA").set(walker, (byte) 0);
         walker.getClass().getField("zoneB").set(walker, (byte) -1);
         // The expected direction points from 80, 400 toward 128, 56: dx 48, dy -344, among 8
         // directions.
         int toLink = (Byte) Emulator.call("directionIndex", new Class<?>[]{int.class, int.class, int.class}, 8, 128 - 80, 56 - 400);
         // With {2, -1} for the far target, the answer is the direction toward 128, 56 rather than
         // straight at 420, 400.
         assertEquals("to the far side, first to the link", toLink, Emulator.call("findPathDirection", path, walker, 420, 400, new byte[]{2, -1}));
         int straight = (Byte) Emulator.call("directionIndex", new Class<?>[]{int.class, int.class, int.class}, 8, 0, -200);
         assertEquals("in the same zone, straight on", straight, Emulator.call("findPathDirection", path, walker, 80, 200, new byte[]{0, -1}));
         assertEquals("into a wall, no route", -1, Emulator.call("findPathDirection", path, walker, 248, 300, new byte[]{0, -1}));
      } finally {
         Emulator.resume();
      }
   }

   @Test
   public void t7_boundsFollowThePositionAndOverlapInclusively() throws Exception {
      Class<?>[] rects = {short[].class, short[].class};
      Class<?>[] point = {short[].class, int.class, int.class};
      Object probe = Emulator.game("Sprite").getConstructor().newInstance();
      put(probe, "posX", 100);
      put(probe, "posY", 100);
      probe.getClass().getField("bounds").set(probe, new short[]{-8, -18, 8, 0});
      // The copy keeps the checked box fixed, whatever getBounds later does with its array.
      short[] box = ((short[]) probe.getClass().getMethod("getBounds").invoke(probe)).clone();
      // getBounds adds posX and posY to the offsets -8, -18, 8, 0: 100 - 8 = 92, 100 - 18 = 82,
      // 108 and 100.
      org.junit.Assert.assertArrayEquals(new short[]{92, 82, 108, 100}, box);
      // Edges count as inside: 108, 100 is the far corner, and one pixel to the right of it is
      // out.
      assertEquals(true, Emulator.call("containsPoint", point, box, 108, 100));
      assertEquals(false, Emulator.call("containsPoint", point, box, 109, 100));
      assertEquals("touching edges overlap", true, Emulator.call("rectsOverlap", rects, box, new short[]{108, 50, 120, 82}));
      assertEquals(false, Emulator.call("rectsOverlap", rects, box, new short[]{109, 50, 120, 82}));
   }

   @Test
   public void t8_aCheckpointBringsBackTheSpritesAndTheSquad() throws Exception {
      Object lever = sprite(6);
      Emulator.pause();
      try {
         // Saved while the loop is held, so nothing moves between the save and the checks.
         Emulator.call("saveCheckpoint", new Class<?>[]{int.class}, -1);
         int x = field(leader, "posX");
         int y = field(leader, "posY");
         // Each change, the leader 30 pixels to the left, the switch set back and the fallen guard
         // at 3 hp, must be undone by restoreState.
         put(leader, "posX", x - 30);
         put(lever, "flag", 0);
         put(sprite(1), "hp", 3);
         Emulator.call("restoreState", new Class<?>[0]);
         assertEquals(x, field(leader, "posX"));
         assertEquals(y, field(leader, "posY"));
         assertEquals(1, field(lever, "flag"));
         assertEquals(0, field(sprite(1), "hp"));
         assertEquals("the squad is whole again", leader, state("leader"));
         assertNotNull(leader.getClass().getField("next").get(leader));
      } finally {
         Emulator.resume();
      }
   }
}
