/*
 * Checks Unit's inventory and item effects, from carrying, equipping, using and dropping items to
 * use counts and relics. Also covered are item lists and the queue, heals that run through World's
 * loop, gold, stat boosters, seals that change a unit's class and the growth tables. Many tests
 * inspect the tip an action leaves through onlyTip, which works because restore clears tips after
 * each test.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class ItemsTest extends GameCase {
    static byte[] item(int kind, int uses) {
        // The {kind, uses} byte pair that unit.items holds.
        return new byte[]{(byte) kind, (byte) uses};
    }

    static Tip onlyTip() {
        // Fails unless exactly one tip is showing.
        assertEquals(1, world.tips.size());
        return (Tip) world.tips.elementAt(0);
    }

    @Test
    public void carryEquipUseAndDropItems() {
        Unit unit = unit(0, 0, 2, 2, 1);
        // Uses of -1 give the kind's default count, 24 here. Weapon 1 already sits at index 0, so
        // the new item lands at index 1.
        assertTrue(unit.addItem((byte) 3, (byte) -1));
        byte[] sword = (byte[]) unit.items.elementAt(1);
        assertEquals(24, sword[1]);
        assertTrue(unit.equipItem(sword));
        assertEquals(3, unit.equippedItem);
        // Equipping moves the item to the front of the list.
        assertSame(sword, unit.items.elementAt(0));

        unit.useItem(0, true);
        // A use with true adds 1 experience and takes 1 use.
        assertEquals(1, unit.experience);
        assertEquals(23, sword[1]);

        unit.removeItem(sword, true, true);
        // Dropping the equipped item falls back to weapon 1 and leaves a tip made of strings 214
        // and 86, with icon 0.
        assertEquals(1, unit.equippedItem);
        assertEquals(Text.get(214) + Text.get(86), onlyTip().text);
        assertSame(world.iconSet.icons[0], onlyTip().icon);
        assertFalse(Unit.carriesRelic(unit));
        unit.addItem((byte) 71, (byte) -1);
        assertTrue(Unit.carriesRelic(unit));
    }

    @Test
    public void inventoryLimitsAndTheClassOfWhatIsEquipped() {
        Unit unit = unit(9, 0, 2, 2, 1);
        // Type 9 does not equip weapon 1, so nothing is equipped.
        assertEquals(0, unit.equippedItem);
        assertFalse(unit.addItem((byte) 0, (byte) 1));
        unit.addItem((byte) 41, (byte) -1);
        unit.addItem((byte) 47, (byte) -1);
        // Neither 41 nor 47 is equipped by equipBest; once 34 and 33 are carried it picks 34.
        assertFalse(unit.equipBest());
        unit.addItem((byte) 34, (byte) -1);
        unit.addItem((byte) 33, (byte) -1);
        assertTrue(unit.equipBest());
        assertEquals(34, unit.equippedItem);
        assertTrue(unit.addItem((byte) 2, (byte) 7));
        // The same add succeeds once and is refused the second time.
        assertFalse(unit.addItem((byte) 2, (byte) 7));
        assertFalse(unit.equipItem(item(41, 1)));
        assertFalse(unit.equipItem(null));
        assertTrue(unit.equipItem((byte[]) unit.items.elementAt(5)));
        assertEquals(2, unit.equippedItem);
    }

    @Test
    public void usesRunOutUnlessARelicIsCarried() {
        Unit unit = unit(0, 0, 2, 2, 1);
        byte[] sword = (byte[]) unit.items.elementAt(0);
        sword[1] = 1;
        // With false, the last use unequips the item but keeps it; with true it is removed.
        unit.useItem(0, false);
        assertEquals(0, unit.equippedItem);
        assertTrue(unit.items.contains(sword));
        sword[1] = 1;
        unit.useItem(0, true);
        assertFalse(unit.items.contains(sword));

        unit.addItem((byte) 71, (byte) 0);
        Unit.hardMode = true;
        // The relic added with 0 uses is now at index 0, and it stays in the list after the use.
        unit.useItem(0, true);
        assertEquals(0, ((byte[]) unit.items.elementAt(0))[1]);
        assertEquals(6, unit.experience);
    }

    @Test
    public void itemListsAndTheQueue() {
        Vector first = Unit.starterItems((byte) 2, true);
        // The first list matches itemSets[0] with 1 use each; a later list starts with kind 48 at
        // 3 uses.
        assertEquals(Unit.itemSets[0].length, first.size());
        assertEquals(1, ((byte[]) first.elementAt(0))[1]);
        Vector later = Unit.starterItems((byte) 2, false);
        assertEquals(48, ((byte[]) later.elementAt(0))[0]);
        assertEquals(3, ((byte[]) later.elementAt(0))[1]);
        Vector rare = Unit.defaultItems();
        // One entry per rare kind; the second has 40 uses.
        assertEquals(Unit.rareKinds.length, rare.size());
        assertEquals(40, ((byte[]) rare.elementAt(1))[1]);

        try {
            // Kind 0 is refused, and the queue takes items until it holds 40. It is cleared in
            // finally because restore does not reset it.
            assertFalse(Unit.queueItem(item(0, 1)));
            while (Unit.itemQueue.size() < 40) assertTrue(Unit.queueItem(item(1, 1)));
            assertFalse(Unit.queueItem(item(1, 1)));
        } finally {
            Unit.itemQueue.removeAllElements();
        }
    }

    @Test
    public void aPotionHealsThroughTheLoop() throws Exception {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.maxHealth = 28;
        unit.health = 15;
        byte[] potion = item(47, 3);
        assertTrue(Unit.applyItem(unit, potion));
        // Potion 47 aims 10 above 15 on a 28 maximum and spends one use; the loop then raises
        // health a point per pass.
        assertEquals(25, world.healTo);
        assertEquals(2, potion[1]);
        waitFor("the heal", () -> world.healTarget == null);
        assertEquals(25, unit.health);
    }

    @Test
    public void healsStopAtTheMaximumAndAreRefusedAtFullHealth() throws Exception {
        Unit unit = unit(0, 0, 2, 2, 1);
        byte[] potion = item(47, 3);
        // At full health the potion is refused, no use is spent, and tip 53 shows.
        assertFalse(Unit.applyItem(unit, potion));
        assertEquals(3, potion[1]);
        assertNull(world.healTarget);
        assertEquals(Text.get(53), onlyTip().text);

        unit.health = 15;
        assertTrue(Unit.applyItem(unit, item(9, 5)));
        // Kind 9 from 15 stops at the maximum of 20, and kind 48 from 1 also ends at 20.
        assertEquals(20, world.healTo);
        unit.health = 1;
        Unit.applyItem(unit, item(48, 3));
        waitFor("the heal", () -> world.healTarget == null);
        assertEquals(20, unit.health);
    }

    @Test
    public void theGoldBagAddsGoldWithinTheCap() {
        Unit unit = unit(0, 0, 2, 2, 1);
        Unit.applyItem(unit, item(49, 2));
        // Kind 49 adds 1000 to 3000 gold; the tip's text is the amount added followed by string
        // 56.
        assertTrue(Unit.gold >= 6000 && Unit.gold <= 8000);
        assertEquals(Text.get(55), onlyTip().title);
        assertEquals((Unit.gold - 5000) + Text.get(56), onlyTip().text);
        Unit.gold = 9999000;
        Unit.applyItem(unit, item(49, 1));
        // Gold stops at 9999999.
        assertEquals(9999999, Unit.gold);
    }

    @Test
    public void boostersRaiseAStatUpToItsCap() {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.power = 98;
        // Kind 51 raises power to its cap of 99, with tip 262 + 17 and icon 9.
        Unit.applyItem(unit, item(51, 1));
        assertEquals(99, unit.power);
        assertEquals(Text.get(262) + Text.get(17), onlyTip().text);
        assertSame(world.iconSet.icons[9], onlyTip().icon);
        Unit.applyItem(unit, item(57, 1));
        // Kind 57 adds 3 to maxHealth, up to 60; kind 58 leaves a rank of 10 unchanged.
        assertEquals(23, unit.maxHealth);
        unit.maxHealth = 59;
        Unit.applyItem(unit, item(57, 1));
        assertEquals(60, unit.maxHealth);
        unit.rank = 10;
        Unit.applyItem(unit, item(58, 1));
        assertEquals(10, unit.rank);
    }

    @Test
    public void usedUpItemsLeaveWithAMessageButAScrollLeavesSilently() {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.health = 1;
        byte[] potion = item(47, 1);
        unit.items.addElement(potion);
        // Spending the last use removes the potion with tip 258 + 86.
        Unit.applyItem(unit, potion);
        assertFalse(unit.items.contains(potion));
        assertEquals(Text.get(258) + Text.get(86), onlyTip().text);

        world.tips.removeAllElements();
        assertFalse(Unit.useScroll(unit));
        unit.addItem((byte) 50, (byte) 1);
        // Without a scroll useScroll is refused. With scroll 50 it succeeds and removes the scroll
        // without a tip.
        assertTrue(Unit.useScroll(unit));
        assertEquals(1, unit.items.size());
        assertTrue(world.tips.isEmpty());
    }

    @Test
    public void whatAnItemMayActOn() {
        Unit unit = unit(0, 0, 2, 2, 1);
        assertFalse(Unit.canActOn((byte) 50, unit));
        assertTrue(Unit.canActOn((byte) 9, null));
        assertTrue(Unit.canActOn((byte) 58, null));
        // Kind 62 needs level 7; kind 67 acts only on typeId 5; kind 68 acts on neither.
        assertFalse(Unit.canActOn((byte) 62, unit));
        unit.level = 7;
        assertTrue(Unit.canActOn((byte) 62, unit));
        assertFalse(Unit.canActOn((byte) 66, unit));
        assertFalse(Unit.canActOn((byte) 67, unit));
        unit.typeId = 5;
        assertTrue(Unit.canActOn((byte) 67, unit));
        assertFalse(Unit.canActOn((byte) 68, unit));
    }

    @Test
    public void aSealAdvancesTheClassWithATipOfTheNewWeaponType() throws Exception {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.level = 7;
        assertFalse(Unit.isReady(unit, false));
        unit.addItem((byte) 62, (byte) -1);
        assertEquals(1, Unit.findItem(unit));
        assertTrue(Unit.isReady(unit, true));
        // Cleared so that the assertSame below proves applyItem set the sprite again.
        unit.graphic = null;

        assertTrue(Unit.applyItem(unit, (byte[]) unit.items.elementAt(1)));
        // The seal moves the unit to typeId 1 with classMask 5 and uses up the seal. It leaves
        // icon 3 and text 96 naming the unit.
        assertEquals(1, unit.typeId);
        assertEquals(5, unit.classMask);
        assertEquals(Text.get(186), unit.typeLabel);
        assertSame(world.spriteFor((byte) 0, (byte) 0).graphic, unit.graphic);
        assertEquals(1, unit.items.size());
        Tip tip = onlyTip();
        assertSame(world.iconSet.icons[3], tip.icon);
        assertEquals(Text.get(96), tip.text);
        assertSame(unit, tip.unit);
        waitFor("the tip to go", () -> world.tips.isEmpty());
        // The tip goes only once ticks reaches its until time.
        assertTrue(world.ticks >= tip.until);

        unit.level = 15;
        unit.addItem((byte) 66, (byte) -1);
        // At level 15 with kind 66, isReady holds with false but not with true.
        assertTrue(Unit.isReady(unit, false));
        assertFalse(Unit.isReady(unit, true));
    }

    @Test
    public void theTipShowsTheLowestNewWeaponTypeOrNothing() {
        Unit cleric = unit(3, 0, 2, 2, 41);
        Unit.applyItem(cleric, item(61, 1));
        // Type 3 gets icon 5 from kind 61, while type 9 gets no tip.
        assertSame(world.iconSet.icons[5], onlyTip().icon);
        world.tips.removeAllElements();
        Unit.applyItem(unit(9, 0, 3, 2, 33), item(61, 1));
        assertTrue(world.tips.isEmpty());
    }

    @Test
    public void theFateSealChangesToAnotherClassOfTheList() {
        // Repeated because the new class is chosen at random. Each result must differ from 5, give
        // 2 when divided by 3, and match its tier and team 2 sprite.
        for (int i = 0; i < 20; i++) {
            Unit unit = unit(5, 2, 2, 2, 41);
            unit.graphic = null;
            Unit.applyItem(unit, item(67, 1));
            assertTrue(unit.typeId != 5 && unit.typeId % 3 == 2);
            assertEquals(Unit.tierOf(unit.typeId), unit.tier);
            assertSame(world.spriteFor((byte) 2, unit.tier).graphic, unit.graphic);
            assertSame(world.iconSet.icons[12], onlyTip().icon);
            world.tips.removeAllElements();
        }
    }

    @Test
    public void addGoldKeepsGoldWithinItsBounds() {
        // addGold keeps gold between 0 and 9999999.
        Unit.addGold(-10000);
        assertEquals(0, Unit.gold);
        Unit.addGold(9999998);
        Unit.addGold(5);
        assertEquals(9999999, Unit.gold);
    }

    @Test
    public void growthRowsAreRaisedCopies() {
        Unit unit = unit(0, 0, 2, 2, 1);
        unit.addItem((byte) 69, (byte) 1);
        unit.addItem((byte) 70, (byte) 1);
        byte[] row = Unit.bonusRow(unit, 3);
        // Items 69 and 70 raise the row returned by bonusRow, while the table itself keeps 35 and
        // 40, so the row is a copy.
        assertArrayEquals(new byte[]{45, 65, 45, 35, 30, 35, 75, 0}, row);
        assertEquals(35, Unit.bonusTable[3][0]);
        assertEquals(50, Unit.bonusRow(unit, 12)[0]);
        assertEquals(40, Unit.bonusTable[0][0]);

        // upgradeRow returns the shared table rows: 3 maps to 1, 4 to 2, 17 to 11.
        assertSame(Unit.upgradeTable[1], Unit.upgradeRow(3));
        assertSame(Unit.upgradeTable[2], Unit.upgradeRow(4));
        assertSame(Unit.upgradeTable[11], Unit.upgradeRow(17));
    }

    @Test
    public void randomizeMaskRollsEachEntryUnlessBonusThreeIsOn() {
        byte[] never = new byte[8];
        byte[] always = {90, 90, 90, 90, 90, 90, 90, 90};
        // Entries of 0 give all 0s and entries of 90 give all 1s. With bonus 3, the first seven
        // entries come out 1 and the last stays 0.
        assertArrayEquals(never, Unit.randomizeMask(never));
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, Unit.randomizeMask(always));
        World.bonuses = 1 << 3;
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1, 1, 0}, Unit.randomizeMask(never));
    }

    @Test
    public void statValueAndTheKindLookups() {
        assertEquals(0, Unit.statValue((byte) 0, (byte) 0));
        assertEquals(0, Unit.statValue((byte) 0, (byte) 72));
        assertEquals(0, Unit.statValue((byte) 0, (byte) 47));
        assertEquals(3, Unit.statValue((byte) 6, (byte) 50));
        assertEquals(1, Unit.statValue((byte) 6, (byte) 49));
        assertEquals(0, Unit.statValue((byte) 6, (byte) 68));
        assertEquals(10000, Unit.statValue((byte) 7, (byte) 71));

        // Kind 72 has no category (-1), and tierOf(-1) is -1, the tier spriteFor draws as nothing.
        assertEquals(-1, Unit.categoryOf((byte) 72));
        assertEquals(64, Unit.categoryOf((byte) 47));
        assertEquals(5, Unit.classGroup((byte) 5));
        assertEquals(1, Unit.classGroup((byte) 25));
        assertEquals(2, Unit.classGroup((byte) 46));
        assertEquals(10, Unit.classGroup((byte) 40));
        assertEquals(0, Unit.classGroup((byte) 47));
        assertEquals(2, Unit.tierOf((byte) 7));
        assertEquals(4, Unit.tierOf((byte) 25));
        assertEquals(9, Unit.tierOf((byte) 26));
        assertEquals(-1, Unit.tierOf((byte) -1));
        assertEquals(5, Unit.classMaskOf((byte) 1));
        assertEquals(0, Unit.classMaskOf((byte) 20));
    }
}
