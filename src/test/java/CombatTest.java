/*
 * Checks Unit's combat figures: attack value, evade chance, defense rating, weapon advantage, item
 * bonus, attack chance and power. It runs on the world that GameCase starts. Tests change static
 * settings such as hardMode, leader and World.bonuses, and rely on GameCase.restore to reset them
 * after each test.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CombatTest extends GameCase {
    // A unit off the grid on plain terrain, holding the weapon
    static Unit armed(int weapon) {
        Unit unit = Unit.spawn((byte) 0, (byte) 0, 3, 0, false);
        unit.equippedItem = (byte) weapon;
        return unit;
    }

    @Test
    public void combatFiguresOfASwordAgainstAnAxe() {
        Unit attacker = unit(0, 0, 2, 2, 1);
        attacker.power = 10;
        attacker.accuracy = 10;
        attacker.evasion = 8;
        Unit defender = unit(6, 2, 3, 2, 18);
        defender.armor = 5;

        assertEquals(12, Unit.attackValue(attacker, (byte) 1, defender, false));
        assertEquals(100, Unit.evadeChance(attacker, (byte) 1, null));
        assertEquals(10, Unit.defenseRating(attacker, (byte) 1, null));
        // The three-argument form with a null third unit gives 2 more than the two-argument form
        // for this attacker.
        assertEquals(8, Unit.defenseRating(attacker, (byte) 1));
        assertTrue(Unit.hasAdvantage(attacker, defender));
        assertTrue(Unit.outclasses(attacker, defender));
        assertEquals(15, attacker.getAttackChance(null, false));

        // After status 4, slots 0 and 4 both give an item bonus of 5.
        attacker.addStatus((byte) 4);
        assertEquals(5, Unit.itemBonus(attacker, (byte) 0));
        assertEquals(5, Unit.itemBonus(attacker, (byte) 4));
    }

    @Test
    public void theWeaponTriangle() {
        // Each pair is {winner, loser}, making two cycles: 1 beats 18, 18 beats 11, 11 beats 1; 35
        // beats 33, 37 beats 35, 33 beats 37.
        int[][] wins = {{1, 18}, {18, 11}, {11, 1}, {35, 33}, {37, 35}, {33, 37}};
        for (int i = 0; i < wins.length; i++) {
            // Checked both ways, so advantage is never mutual.
            assertTrue(Unit.hasAdvantage(armed(wins[i][0]), armed(wins[i][1])));
            assertFalse(Unit.hasAdvantage(armed(wins[i][1]), armed(wins[i][0])));
        }
        // A weapon outside both cycles gives no advantage.
        assertFalse(Unit.hasAdvantage(armed(1), armed(25)));
    }

    @Test
    public void attackValueMeetsTheDefenceOfTheWeaponItWasGiven() {
        Unit attacker = armed(33);
        attacker.power = 10;
        attacker.speed = 8;
        Unit defender = armed(0);
        defender.armor = 5;
        defender.speed = 6;

        // The value follows the weapon passed in, not the one equipped. The true flag raises it
        // from 11 to 27, and weapon 0 gives 0.
        assertEquals(11, Unit.attackValue(attacker, (byte) 1, defender, false));
        assertEquals(27, Unit.attackValue(attacker, (byte) 1, defender, true));
        assertEquals(13, Unit.attackValue(attacker, (byte) 40, defender, false));
        assertEquals(18, Unit.attackValue(attacker, (byte) 41, defender, false));
        assertEquals(13, Unit.attackValue(attacker, (byte) 33, defender, false));
        assertEquals(0, Unit.attackValue(attacker, (byte) 0, defender, false));
        Unit.hardMode = true;
        // Hard mode lowers weapon 33's value from 13 to 12.
        assertEquals(12, Unit.attackValue(attacker, (byte) 33, defender, false));

        defender.equippedItem = 28;
        // The defender's equipped item 28 lowers the value from 11 to 5, and huge armour stops at
        // 0 rather than going negative.
        assertEquals(5, Unit.attackValue(attacker, (byte) 1, defender, false));
        defender.armor = 50;
        assertEquals(0, Unit.attackValue(attacker, (byte) 1, defender, false));
    }

    @Test
    public void terrainAddsDefenceAndAvoid() {
        Unit attacker = armed(1);
        attacker.power = 10;
        Unit defender = armed(0);
        int open = Unit.attackValue(attacker, (byte) 1, defender, false);
        int avoid = Unit.defenseRating(defender, (byte) 0);
        // The expected figures use terrain index 4, so the stage 1 tile at (1, 3) must be of that
        // kind.
        defender.setPosition(1, 3);
        assertEquals(open - World.terrainDefense[4], Unit.attackValue(attacker, (byte) 1, defender, false));
        assertEquals(avoid + World.terrainAvoid[4], Unit.defenseRating(defender, (byte) 0));
    }

    @Test
    public void itemBonusFromWeaponsAndATeamOneLeader() {
        assertEquals(8, Unit.itemBonus(armed(22), (byte) 3));
        assertEquals(5, Unit.itemBonus(armed(29), (byte) 4));
        Unit.leader = armed(1);
        Unit.leader.accuracy = 20;
        Unit unit = armed(1);
        unit.accuracy = 12;
        // The leader gives nothing to a team 0 unit; on team 1 with accuracy 12 against the
        // leader's 20 it gives 4, but not for slot 6.
        assertEquals(0, Unit.itemBonus(unit, (byte) 1));
        unit.team = 1;
        assertEquals(4, Unit.itemBonus(unit, (byte) 1));
        assertEquals(0, Unit.itemBonus(unit, (byte) 6));
    }

    @Test
    public void experiencePointsTheLeaderGivesAndTheCaps() {
        Unit unit = armed(0);
        unit.team = 1;
        Unit.leader = armed(0);
        Unit.leader.experience = 200;
        Unit.hardMode = true;
        assertEquals(10, Unit.defenseRating(unit, (byte) 0, null));

        Unit charmed = armed(1);
        charmed.addItem((byte) 68, (byte) 1);
        // Item 68 carried by the other unit drops the rating from 10 to 0.
        assertEquals(0, Unit.defenseRating(unit, (byte) 0, charmed));
        unit.accuracy = 100;
        // Accuracy 100 is held at 99. Evade chance gives 200 with no opponent and 100 against one.
        assertEquals(99, Unit.defenseRating(unit, (byte) 0, null));
        assertEquals(200, Unit.evadeChance(unit, (byte) 0, null));
        assertEquals(100, Unit.evadeChance(unit, (byte) 0, armed(0)));
    }

    @Test
    public void attackChanceForBossesSquiresAndLevels() {
        Unit unit = armed(1);
        Unit target = armed(1);
        assertEquals(35, unit.getAttackChance(target, true));
        target.kind = 92;
        // Target kind 92 raises the chance from 35 to 60, and item 7 on both sides raises it to
        // 100.
        assertEquals(60, unit.getAttackChance(target, true));
        unit.equippedItem = 7;
        target.equippedItem = 7;
        assertEquals(100, unit.getAttackChance(target, true));
        Unit.hardMode = true;
        assertEquals(100, armed(1).getAttackChance(target, true));

        unit.level = 22;
        // At level 22 the chance is 4, bonus 2 doubles it to 8, and level 30 brings it to 0.
        assertEquals(4, unit.getAttackChance(null, false));
        World.bonuses = 1 << 2;
        assertEquals(8, unit.getAttackChance(null, false));
        unit.level = 30;
        assertEquals(0, unit.getAttackChance(null, false));
    }

    @Test
    public void strengthOfUnitsAndTheirTeam() {
        int before = Unit.totalPower();
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.power = 9;
        unit(0, 2, 3, 3, 1);
        // The team 2 unit at (3, 3) adds nothing to the total.
        assertEquals(before + Unit.power(unit), Unit.totalPower());

        int power = Unit.power(unit);
        unit.rank += 2;
        assertEquals(power + 2, Unit.power(unit));
        assertEquals(Unit.power(unit), Unit.terrainBonus(unit, 2, 2, null));
        // The tile at (2, 2) adds nothing, (1, 3) adds 15, and a null unit scores 0.
        assertEquals(Unit.power(unit) + 15, Unit.terrainBonus(unit, 1, 3, null));
        assertEquals(0, Unit.terrainBonus(null, 1, 3, null));
        assertTrue(Unit.valueOf(unit) > 0);
        unit.equippedItem = 41;
        assertEquals(0, Unit.valueOf(unit));
        unit.tier = 8;
        // Tier 8 lifts power past 1000.
        assertTrue(Unit.power(unit) > 1000);
    }
}
