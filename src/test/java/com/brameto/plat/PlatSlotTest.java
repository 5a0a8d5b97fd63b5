/*
 * Tests the plat port's slot messages, which lock, unlock, pack, renew and reload slots, by
 * sending JSON lines and checking the slot objects, the tt_slot_pack_info rows through assertPack
 * and packRows, and what registered screens receive. Packing is reached three ways, by SlotPack,
 * by SlotsPack and by LockSlot of type packet, and each test that packs or renews then checks for
 * a new box code given the old one. Most effects are asynchronous, so the tests poll with await
 * instead of asserting once. The trash-slot test writes to tt_trash_slots and deletes its rows and
 * reloads in a finally block, so other tests see the table as before.
 */
package com.brameto.plat;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.brameto.TestClient;
import com.brameto.services.ScreenService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The slot messages on the plat port: locks, packs (the tt_slot_pack_info rows and the screens),
 * renewing the boxes and reloading the trash slots.
 */
class PlatSlotTest extends PlatTestBase {

    @Autowired
    private ScreenService screenService;

    @Test
    void lockSlotAndUnLockSlotSetTheLockOfTheSlot() throws Exception {
        TestClient plat = plat();
        allocatedBoxCode(SLOT_A);
        plat.sendLine(msg("LockSlot", "slotId", SLOT_A, "type", "lock"));
        // LockSlot sends no reply, so the test polls the slot's lock status until it is 1.
        await("slot locked", () -> slot(SLOT_A).getLockStatus() == 1);
        assertThat(ask(plat, msg("InfoSlot", "slotId", SLOT_A), "InfoSlot").getJSONObject("data"))
                .containsEntry("lock", 1).containsEntry("id", SLOT_A);

        plat.sendLine(msg("UnLockSlot", "slotId", SLOT_A, "type", "lock"));
        await("slot unlocked", () -> slot(SLOT_A).getLockStatus() == 0);
        // Locking the slot directly, instead of by message, sets up the case where UnLockSlot of
        // type packet must also clear the lock.
        slot(SLOT_A).lock();
        plat.sendLine(msg("UnLockSlot", "slotId", SLOT_A, "type", "packet"));
        await("slot unlocked by the controller", () -> slot(SLOT_A).getLockStatus() == 0);
    }

    @Test
    void slotPackSavesTheBoxAndTellsTheScreensUnlessTheSlotIsNotUploaded() throws Exception {
        TestClient slotScreen = plat();
        // Both screens must be registered before SlotPack, or they would miss its messages.
        registerSlotScreen(slotScreen);
        TestClient bigScreen = plat();
        bigScreen.sendLine(msg("ScreenBigInit"));
        await("big screen registered", () -> registered(screenService, "bigScreen", bigScreen));
        String box = allocatedBoxCode(SLOT_A);
        insertMail("T6P1", box);

        TestClient plat = plat();
        plat.sendLine(msg("SlotPack", "slotId", SLOT_A));
        // The box holds one mail, T6P1, so one is expected.
        assertPack(box, SLOT_A, 1);
        assertThat(next(bigScreen, json -> SLOT_A.equals(json.getString("slot"))))
                .containsEntry("ServiceName", "SlotLock").containsEntry("mailCount", 1);
        // After packing, the slot screen shows the slot's current count back at 0.
        assertThat(next(slotScreen, json -> SLOT_A.equals(json.getString("slot")))).containsEntry("currentCount", 0);
        newBoxCode(SLOT_A, box);

        // a slot whose box is not uploaded only gets a new box
        String notUploaded = allocatedBoxCode(SLOT_NO_UPLOAD);
        insertMail("T6P2", notUploaded);
        plat.sendLine(msg("SlotPack", "slotId", SLOT_NO_UPLOAD));
        newBoxCode(SLOT_NO_UPLOAD, notUploaded);
        // A slot that is not uploaded gets a new box but writes no pack row for its old box.
        assertThat(packRows(notUploaded)).isEmpty();

        // LockSlot of type packet packs the slot
        String boxB = allocatedBoxCode(SLOT_B);
        insertMail("T6P3", boxB);
        plat.sendLine(msg("LockSlot", "slotId", SLOT_B, "type", "packet"));
        assertPack(boxB, SLOT_B, 1);
    }

    @Test
    void slotsPackPacksAndSlotUnlockUnlocksEverySlot() throws Exception {
        String boxA = allocatedBoxCode(SLOT_A);
        String boxB = allocatedBoxCode(SLOT_B);
        insertMail("T6A1", boxA);
        insertMail("T6A2", boxA);
        insertMail("T6B1", boxB);
        TestClient plat = plat();
        plat.sendLine(msg("SlotsPack"));
        // SlotsPack packs every slot in one message: SLOT_A's box holds two mails and SLOT_B's
        // holds one.
        assertPack(boxA, SLOT_A, 2);
        assertPack(boxB, SLOT_B, 1);

        newBoxCode(SLOT_A, boxA);
        newBoxCode(SLOT_B, boxB);
        slot(SLOT_A).lock();
        slot(SLOT_B).lock();
        plat.sendLine(msg("SlotUnlock"));
        // SlotUnlock clears the lock on both slots. The test waits until both locks read 0.
        await("slots unlocked", () -> slot(SLOT_A).getLockStatus() == 0 && slot(SLOT_B).getLockStatus() == 0);
    }

    @Test
    void renewAllBoxInfoGivesEverySlotANewBoxAndTellsTheSlotScreen() throws Exception {
        String boxA = allocatedBoxCode(SLOT_A);
        String boxB = allocatedBoxCode(SLOT_B);
        // Counts of 3 and 4 are set so that the reset to 0 after the renew can be seen.
        slot(SLOT_A).setCurrentMailCount(3);
        slot(SLOT_A).setTotalMailCount(4);
        TestClient screen = plat();
        registerSlotScreen(screen);

        screen.sendLine(msg("RenewAllBoxInfo"));
        // The renew is sent from the screen's own connection, and that same connection receives
        // the zeroed counts.
        JSONObject told = next(screen, json -> SLOT_A.equals(json.getString("slot")));
        assertThat(told).containsEntry("currentCount", 0).containsEntry("totalCount", 0);
        assertThat(slot(SLOT_A).getTotalMailCount()).isZero();
        newBoxCode(SLOT_A, boxA);
        newBoxCode(SLOT_B, boxB);
    }

    @Test
    void renewTrashSlotReloadsTheTrashSlotsOfEachLine() throws Exception {
        assertThat(slotService.checkSlotIsTrash(SLOT_D)).isFalse();
        // 6104 is given sorter ids "61,62", which makes it a type-7 trash slot on both lines. 6103
        // has a NULL sorter id.
        jdbc.update("INSERT INTO tt_trash_slots(slot_id, type_id, sorter_id) VALUES (6104, 7, '61,62'),"
                + " (6103, 9, NULL)");
        try {
            plat().sendLine(msg("RenewTrashSlot"));
            // checkSlotIsTrash(SLOT_D) turns true only once the reload has read the new rows.
            await("trash slots reloaded", () -> slotService.checkSlotIsTrash(SLOT_D));
            assertThat(slotService.getTrashSlots(7, LINE_A)).contains(6104);
            assertThat(slotService.getTrashSlots(7, LINE_B)).contains(6104);
            // A slot with a NULL sorter id is found under any sorter id, such as "99".
            assertThat(slotService.getTrashSlots(9, "99")).contains(6103);
        } finally {
            jdbc.update("DELETE FROM tt_trash_slots WHERE slot_id BETWEEN 6100 AND 6199");
            // The reload runs after the delete, so the service drops the test rows as well as the
            // table.
            slotService.reloadTshSlots();
        }
        assertThat(slotService.checkSlotIsTrash(SLOT_D)).isFalse();
        List<Integer> left = slotService.getTrashSlots(7, LINE_B);
        // Once 6104 is gone, the lookup may return null or a list without 6104. Both count as
        // passing.
        assertThat(left == null || !left.contains(6104)).isTrue();
    }
}
