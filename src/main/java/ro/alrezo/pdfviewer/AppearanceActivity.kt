/*
 * Lets the user choose a skin, a viewer background mode, a font size percentage and a compact
 * flag, and stores them through SkinPrefs.save only when the apply button is pressed. A row of
 * preview cards mirrors the skin spinner: tapping a card selects the same index in the spinner and
 * highlights that card, so the card list and SkinPrefs.skinIds share one index order. After
 * saving, the activity recreates itself so its views are rebuilt from the stored values, while the
 * back button finishes without saving anything.
 */
package ro.alrezo.pdfviewer

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

class AppearanceActivity : SkinnedActivity() {
    private lateinit var skinSpinner: Spinner
    private lateinit var cards: List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appearance)
        skinSpinner = findViewById(R.id.skinSpinner)
        val viewerBg: Spinner = findViewById(R.id.viewerBgSpinner)
        val seek: SeekBar = findViewById(R.id.fontSeek)
        val label: TextView = findViewById(R.id.fontLabel)
        val compact: CheckBox = findViewById(R.id.compactCheck)

        skinSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, SkinPrefs.skinLabels).apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }
        viewerBg.adapter = ArrayAdapter(this, R.layout.spinner_item, SkinPrefs.viewerLabels).apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }
        // indexOf returns -1 for a stored skin id missing from skinIds, so the coercion falls back
        // to the first skin.
        val selectedIndex = SkinPrefs.skinIds.indexOf(SkinPrefs.skin(this)).coerceAtLeast(0)
        skinSpinner.setSelection(selectedIndex)
        // The stored background mode is used directly as a spinner position, so mode values follow
        // the order of viewerLabels.
        viewerBg.setSelection(SkinPrefs.viewerBgMode(this))
        // The seek bar maps 0..45 to a font size of 85..130 %
        seek.max = 45
        // For example, a stored 100 % puts the bar at progress 15.
        seek.progress = SkinPrefs.fontPercent(this) - 85
        label.text = "Mărime text: ${SkinPrefs.fontPercent(this)}%"
        compact.isChecked = SkinPrefs.compact(this)

        cards = listOf(
            findViewById(R.id.skinSystemCard), findViewById(R.id.skinMidnightCard), findViewById(R.id.skinAmoledCard), findViewById(R.id.skinGraphiteCard),
            findViewById(R.id.skinOceanCard), findViewById(R.id.skinEmeraldCard), findViewById(R.id.skinPaperCard), findViewById(R.id.skinClinicalCard)
        )
        // The card list order must match SkinPrefs.skinIds, because a card's index serves as both
        // the spinner position and the highlight target.
        cards.forEachIndexed { index, view -> view.setOnClickListener { skinSpinner.setSelection(index); updateSelectedCard(index) } }
        updateSelectedCard(selectedIndex)
        // Only the label follows the bar while it moves; the size itself is read from
        // seek.progress when apply is pressed.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { label.text = "Mărime text: ${progress + 85}%" }; override fun onStartTrackingTouch(seekBar: SeekBar) {}; override fun onStopTrackingTouch(seekBar: SeekBar) {} })
        findViewById<TextView>(R.id.appearanceBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.applyAppearanceButton).setOnClickListener {
            // The spinner position is clamped into the skinIds range, which also covers -1 when
            // nothing is selected; progress 15 is saved as 100.
            SkinPrefs.save(this, SkinPrefs.skinIds[skinSpinner.selectedItemPosition.coerceIn(0, SkinPrefs.skinIds.lastIndex)], seek.progress + 85, compact.isChecked, viewerBg.selectedItemPosition)
            Toast.makeText(this, "Aspectul premium a fost aplicat.", Toast.LENGTH_SHORT).show()
            recreate()
        }
    }

    /**
     * The chosen card is fully opaque and enlarged by 2 %, and every other card is dimmed to 62 %
     * at normal size; an index outside the list dims every card.
     */
    private fun updateSelectedCard(selected: Int) {
        cards.forEachIndexed { index, view ->
            view.alpha = if (index == selected) 1f else 0.62f
            view.scaleX = if (index == selected) 1.02f else 1f
            view.scaleY = if (index == selected) 1.02f else 1f
        }
    }
}
