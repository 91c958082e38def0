/*
 * Tests StoreManageActivity, reached the way a user reaches it: by tapping the main screen's
 * header button and starting the intent that tap recorded. The tests type into fields, press
 * buttons and drag rows through ScreenDriver. Each result is checked both on screen and in
 * MessageStore: name normalising, the rename dialog, deletion, text size limits and saved order.
 */
package com.example.kakaoparserapp_v2

import android.app.Application
import androidx.compose.ui.unit.sp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp")
class StoreManageTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MessageStore.initialize(context)

    @After
    fun tearDown() = ScreenDriver.finish()

    /** Opens the management screen the way the user does: from the main screen's header button. */
    private fun startManage(): StoreManageActivity {
        val main = ScreenDriver.start(MainActivity::class.java).get()
        ScreenDriver.click(main, "점포 관리")
        // The intent the main screen started is reused, so the management screen gets exactly what
        // a tap sends.
        val intent = shadowOf(main).nextStartedActivity
        return ScreenDriver.start(StoreManageActivity::class.java, intent).get()
    }

    /**
     * Store rows are the texts ending in 점.
     */
    private fun stores(activity: StoreManageActivity) =
        ScreenDriver.texts(activity).filter { it.endsWith("점") && it != "점포 관리" }

    @Test
    fun addingAStoreNormalisesItAndSkipsBlankAndListedNames() {
        val activity = startManage()

        // Leading and trailing spaces, the "CU 편의점" prefix and the inner space are removed,
        // leaving 강남점.
        ScreenDriver.type(activity, "점포명 추가", "  CU 편의점 강남 점 ")
        ScreenDriver.click(activity, "추가")
        assertEquals(listOf("강남점"), stores(activity))
        // The field is emptied after adding.
        assertFalse("  CU 편의점 강남 점 " in ScreenDriver.texts(activity))

        // A blank name is skipped. "CU 강남점" normalises to the listed 강남점, so no duplicate is
        // added.
        for (name in listOf("   ", "CU 강남점")) {
            ScreenDriver.type(activity, "점포명 추가", name)
            ScreenDriver.click(activity, "추가")
        }
        assertEquals(listOf("강남점"), MessageStore.getStoreNames(context))
        assertEquals(listOf("강남점"), MessageStore.getDisplayItems(context).map { it.storeName })
    }

    @Test
    fun renameMovesTheQuantityRefusesListedNamesAndCancelCloses() {
        MessageStore.addMessage(context, ParsedMessage("com.kakao.talk", "s", "예약접수", "r", 1L, "강남점", 3))
        MessageStore.addStore(context, "역삼점")
        val activity = startManage()

        // The first 수정 button belongs to the first row, 강남점, and opens the dialog titled 점포명 수정.
        ScreenDriver.click(activity, "수정")
        assertTrue("점포명 수정" in ScreenDriver.texts(activity))
        // The rename box is found by its current value, the old name.
        ScreenDriver.type(activity, "강남점", "선릉점")
        ScreenDriver.click(activity, "변경")
        assertFalse("점포명 수정" in ScreenDriver.texts(activity))
        assertEquals(listOf("선릉점", "역삼점"), stores(activity))
        // The quantity 3 moves with the renamed store.
        assertEquals(3, MessageStore.getDisplayItems(context).first { it.storeName == "선릉점" }.quantity)

        ScreenDriver.click(activity, "수정")
        // Renaming to a name already listed is refused: the dialog stays open and the names do not
        // change.
        ScreenDriver.type(activity, "선릉점", "역삼점")
        ScreenDriver.click(activity, "변경")
        assertTrue("점포명 수정" in ScreenDriver.texts(activity))
        assertEquals(listOf("선릉점", "역삼점"), MessageStore.getStoreNames(context))

        ScreenDriver.click(activity, "취소")
        assertFalse("점포명 수정" in ScreenDriver.texts(activity))
        assertEquals(listOf("선릉점", "역삼점"), stores(activity))
    }

    @Test
    fun deleteRemovesTheStore() {
        listOf("강남점", "역삼점").forEach { MessageStore.addStore(context, it) }
        val activity = startManage()

        // The first 삭제 button removes the first row, 강남점.
        ScreenDriver.click(activity, "삭제")

        assertEquals(listOf("역삼점"), stores(activity))
        assertEquals(listOf("역삼점"), MessageStore.getDisplayItems(context).map { it.storeName })
    }

    @Test
    fun textSizeStepsByTwoWithinTenToFortyAndIsSaved() {
        MessageStore.addStore(context, "강남점")
        val activity = startManage()

        // One press raises the size by 2, to 26, both on the label and on the rows.
        ScreenDriver.click(activity, "+")
        assertTrue("26" in ScreenDriver.texts(activity))
        assertEquals(26f, MessageStore.getTextSize(context))
        assertEquals(26.sp, ScreenDriver.style(activity, "강남점").fontSize)

        MessageStore.setTextSize(context, 40f)
        val atMost = startManage()
        // At 40 the plus button changes nothing.
        ScreenDriver.click(atMost, "+")
        assertEquals(40f, MessageStore.getTextSize(context))
        MessageStore.setTextSize(context, 10f)
        val atLeast = startManage()
        // At 10 the minus button changes nothing.
        ScreenDriver.click(atLeast, "-")
        assertEquals(10f, MessageStore.getTextSize(context))
        // A value below the range is saved as 10.
        MessageStore.setTextSize(context, 5f)
        assertEquals(10f, MessageStore.getTextSize(context))
    }

    @Test
    fun longPressDragMovesARowAndSavesEachSwap() {
        listOf("A점", "B점", "C점").forEach { MessageStore.addStore(context, it) }
        val activity = startManage()

        // Here the drag starts only after a long press; 80 px down moves B below C.
        ScreenDriver.drag(activity, "B점", dy = 80f, longPress = true)

        assertEquals(listOf("A점", "C점", "B점"), stores(activity))
        // Reloading from disk shows the swaps were saved, not only drawn.
        MessageStore.initialize(context)
        assertEquals(listOf("A점", "C점", "B점"), MessageStore.getStoreNames(context))
    }
}

