package ro.alrezo.pdfviewer

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The first commit's own screens, run as a user runs them. */
class ScreensTest : AppTest() {
    private val invoice = "FACTURA FISCALA nr. FX-2041\nCUI RO12345678\nIBAN RO49AAAA1B31007593840000\nData 12.03.2024 scadenta 30.03.2024\nTotal 1.234,56 lei"
    private fun uriOf(file: java.io.File) = Uri.fromFile(file)
    private fun rows(activity: android.app.Activity, id: Int) =
        activity.findViewById<LinearLayout>(id).let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }
    private fun pick(activity: android.app.Activity, vararg files: java.io.File) =
        answer(activity, Intent().apply { clipData = ClipData.newRawUri("", uriOf(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(uriOf(it))) } } })

    @Test fun searchablePdfKeepsPagesAndAddsOcrText() {
        val doc = pdf("scan.pdf", "Searchable words here")
        val source = tmp.root.resolve("image.pdf")
        java.io.FileOutputStream(source).use { PdfRenderUtils.writePages(app, uriOf(doc), listOf(0), it) }
        assertFalse(pdfText(source).contains("Searchable"))
        val activity = launch<SearchablePdfActivity>(Intent().putExtra("uri", uriOf(source).toString()))
        click(activity, R.id.searchableCreate)
        waitForText(activity, R.id.searchableStatus, "Gata: 1 pagini")
        val out = tmp.newFile("searchable.pdf")
        answer(activity, out)
        waitFor { activity.isFinishing }
        assertEquals(1, pageCount(out))
        assertTrue(pdfText(out), pdfText(out).contains("Searchable words here"))
        assertEquals(PdfHelper.sizes(source), PdfHelper.sizes(out))
    }

    @Test fun batchMergesSharesAndWritesOcrCsv() {
        val a = pdf("a.pdf", invoice); val b = pdf("b.pdf", "Plain note")
        val activity = launch<BatchActionsActivity>()
        click(activity, R.id.batchSelect); pick(activity, a)
        click(activity, R.id.batchMerge)
        assertEquals("Selectează minimum 2 PDF-uri.", ShadowToast.getTextOfLatestToast())
        click(activity, R.id.batchSelect); pick(activity, a, b)
        click(activity, R.id.batchMerge)
        val merged = tmp.newFile("merged.pdf")
        answer(activity, merged)
        waitFor { runCatching { pageCount(merged) == 2 }.getOrDefault(false) }
        click(activity, R.id.batchShare)
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(uriOf(a), uriOf(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))

        click(activity, R.id.batchSelect); pick(activity, a, tmp.root.resolve("missing.pdf"))
        click(activity, R.id.batchOcrCsv)
        click(activity, R.id.batchSelect); pick(activity, b)
        waitFor { pending(activity) != null }
        val csv = tmp.newFile("report.csv").also { answer(activity, it) }.readText().lines().filter { it.isNotBlank() }
        assertEquals(3, csv.size)
        assertTrue(csv[1], csv[1].startsWith("\"a.pdf\",\"1\"") && csv[1].contains("\"Factură\"") && csv[1].contains("RO49AAAA1B31007593840000")
            && csv[1].contains("12.03.2024 | 30.03.2024") && csv[1].contains("1.234,56 lei"))
        assertTrue(csv[2], csv[2].startsWith("\"missing.pdf\",\"\",\"\",\"EROARE\""))
    }

    @Test fun smartExtractionShowsFieldsAndSavesCsv() {
        val activity = launch<SmartExtractionActivity>()
        click(activity, R.id.extractRun)
        assertEquals("Selectează un PDF.", ShadowToast.getTextOfLatestToast())
        click(activity, R.id.extractSelect); answer(activity, pdf("invoice.pdf", invoice))
        click(activity, R.id.extractRun)
        waitForText(activity, R.id.extractStatus, "Extragere finalizată")
        val output = textOf(activity, R.id.extractOutput)
        listOf("Tip document:\nFactură", "CUI/CIF:\nRO12345678", "IBAN:\nRO49AAAA1B31007593840000", "Date:\n12.03.2024\n30.03.2024", "Sume:\n1.234,56 lei")
            .forEach { assertTrue(output, output.contains(it)) }
        val found = SmartDataExtractor.extract("IBAN RO49 AAAA 1B31 0075 9384 0000 la banca. Avans 200 €, taxa 15 $")
        assertEquals(listOf("RO49 AAAA 1B31 0075 9384 0000", "200 €\n15 $"), listOf(found["IBAN"], found["Sume"]))
        click(activity, R.id.extractCsv)
        val csv = tmp.newFile("data.csv").also { answer(activity, it) }.readText()
        assertTrue(csv, csv.startsWith("Câmp,Valoare\n\"Tip document\",\"Factură\"") && csv.contains("\"Date\",\"12.03.2024 | 30.03.2024\""))
    }

    @Test fun assistantSummarisesFindsDeadlinesAndAnswersWithSource() {
        val doc = pdf("chirie.pdf", "Contractul priveste casa din Cluj.\nChiriasul pastreaza casa curata.",
            "Chiria trebuie achitata la 05.04.2024.\nIntarzierea aduce penalitati de 50 lei.")
        val activity = launch<DocumentAssistantActivity>(Intent().putExtra("uri", uriOf(pdf("vreme.pdf", "Vremea este frumoasa azi.")).toString()))
        click(activity, R.id.assistantAsk)
        assertEquals("Scrie întrebarea.", ShadowToast.getTextOfLatestToast())
        click(activity, R.id.assistantSummaryShort)
        click(activity, R.id.assistantSelect); answer(activity, doc)
        click(activity, R.id.assistantSummaryShort)
        waitForText(activity, R.id.assistantStatus, "Rezumat scurt finalizat local.")
        assertTrue(textOf(activity, R.id.assistantOutput), textOf(activity, R.id.assistantOutput).startsWith("• Contractul priveste casa din Cluj."))
        click(activity, R.id.assistantStructured)
        assertTrue(textOf(activity, R.id.assistantOutput), Regex("(?s)^Pagina 1\n• Contractul.*\n\nPagina 2\n• Chiria").containsMatchIn(textOf(activity, R.id.assistantOutput)))
        click(activity, R.id.assistantInsights)
        assertTrue(textOf(activity, R.id.assistantOutput), textOf(activity, R.id.assistantOutput).contains("• [Pagina 2] Chiria trebuie achitata la 05.04.2024."))
        activity.findViewById<EditText>(R.id.assistantQuestion).setText("Cand trebuie achitata chiria?")
        click(activity, R.id.assistantAsk)
        assertTrue(textOf(activity, R.id.assistantStatus).startsWith("Răspuns găsit în pagina/paginile 2"))
        assertTrue(textOf(activity, R.id.assistantOutput).startsWith("[Pagina 2]\nChiria trebuie achitata"))
        assertTrue(activity.findViewById<TextView>(R.id.assistantJump).let { it.isEnabled && it.text == "Du-mă la pagina 2" })
    }

    @Test fun redactionCoversIbanAndCnpLines() {
        val doc = pdf("id.pdf", "Client Maria Popescu\nCNP 1850101123456\nIBAN RO49AAAA1B31007593840000\nOras Brasov")
        val activity = launch<SmartRedactActivity>(Intent().putExtra("uri", uriOf(doc).toString()))
        click(activity, R.id.redactRun)
        assertEquals("Bifează cel puțin un tip de informație.", ShadowToast.getTextOfLatestToast())
        click(activity, R.id.redactIban); click(activity, R.id.redactCnp); click(activity, R.id.redactRun)
        val out = tmp.newFile("redacted.pdf")
        answer(activity, out)
        waitForText(activity, R.id.redactStatus, "Redactare finalizată: 2 zone")
        val text = offMain { OcrTextExtractor.extract(app, uriOf(out)).text }
        assertTrue(text, text.contains("Client Maria Popescu") && text.contains("Oras Brasov"))
        assertFalse(text, text.contains("1850101123456") || text.contains("RO49"))
    }

    @Test fun rulesAreAddedListedAndDeleted() {
        val activity = launch<SmartRulesActivity>()
        click(activity, R.id.addRule)
        assertEquals("Introdu un cuvânt-cheie.", ShadowToast.getTextOfLatestToast())
        fun add(keyword: String, category: String, tag: String) {
            activity.findViewById<EditText>(R.id.ruleKeyword).setText(keyword)
            activity.findViewById<EditText>(R.id.ruleCategory).setText(category)
            activity.findViewById<EditText>(R.id.ruleTag).setText(tag)
            click(activity, R.id.addRule)
        }
        add("factura", "Facturi", "contabilitate"); click(activity, R.id.ruleOcr); click(activity, R.id.ruleCloud); add("contract", "Acte", "")
        assertEquals(listOf("Dacă numele conține «factura»\n→ Facturi • #contabilitate", "Dacă numele sau OCR-ul conține «contract»\n→ Acte • Cloud"), rows(activity, R.id.rulesList))
        activity.findViewById<LinearLayout>(R.id.rulesList).getChildAt(0).performLongClick(); idle(); confirm()
        assertEquals(listOf("contract"), SmartRulesStore(app).all().map { it.keyword })
    }

    @Test fun inboxListsPendingAndAutoOrganizes() {
        val history = PdfHistoryStore(app)
        history.addOrTouch("file:///d/factura_1.pdf", "factura_1.pdf", 1)
        history.addOrTouch("file:///d/done.pdf", "done.pdf", 1); history.updateMetadata("file:///d/done.pdf", "Acte", listOf("ok"))
        SmartRulesStore(app).add(SmartRule("factura", "Facturi", "plata", uploadCloud = false))
        val activity = launch<SmartInboxActivity>()
        assertEquals(listOf("factura_1.pdf\nGeneral • fără tag-uri • local"), rows(activity, R.id.inboxList))
        click(activity, R.id.inboxAutoOrganize)
        assertEquals("Organizare automată: 1 documente actualizate.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Inbox-ul este curat. Documentele sunt deja organizate."), rows(activity, R.id.inboxList))
        assertEquals(listOf("plata"), history.find("file:///d/factura_1.pdf")!!.tags)
    }

    @Test fun duplicateFinderGroupsIdenticalFilesOnly() {
        val a = pdf("a.pdf", "Same"); val copy = a.copyTo(tmp.root.resolve("copy of a.pdf")); val other = pdf("other.pdf", "Different")
        listOf(a, copy, other).forEach { PdfHistoryStore(app).addOrTouch(uriOf(it).toString(), it.name, 1) }
        val activity = launch<DuplicateFinderActivity>()
        click(activity, R.id.runDuplicateScan)
        waitForText(activity, R.id.duplicateStatus, "3 documente verificate • 1 grupuri duplicate")
        val group = rows(activity, R.id.duplicateList).single()
        assertTrue(group, group.startsWith("Grup 1\n") && group.contains("• a.pdf") && group.contains("• copy of a.pdf") && !group.contains("other"))
    }

    @Test fun vaultOpensOnlyAfterBiometricsThenImportsOpensDeletes() {
        fun biometrics(on: Boolean) = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(on)
        biometrics(false)
        val locked = launch<VaultActivity>()
        assertEquals("Configurează biometria dispozitivului pentru a folosi Seiful.", ShadowToast.getTextOfLatestToast())
        assertEquals(android.view.View.GONE, locked.findViewById<LinearLayout>(R.id.vaultContentPanel).visibility)
        biometrics(true)
        val vault = launch<VaultActivity>()
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        click(vault, R.id.vaultImport); answer(vault, pdf("private", "Private"))
        waitFor { rows(vault, R.id.vaultList).single().startsWith("🔒  private.pdf\n") }
        vault.findViewById<LinearLayout>(R.id.vaultList).getChildAt(0).performClick()
        val open = shadowOf(vault).nextStartedActivity
        assertEquals("content://ro.alrezo.pdfviewer.fileprovider/vault/private.pdf", open.data.toString())
        assertEquals("1 / 1", textOf(launch<MainActivity>(open), R.id.mainPageLabel))
        assertTrue(PdfHistoryStore(app).all().isEmpty())
        vault.findViewById<LinearLayout>(R.id.vaultList).getChildAt(0).performLongClick(); idle(); confirm()
        assertFalse(app.filesDir.resolve("private_vault/private.pdf").exists())
        assertTrue(rows(vault, R.id.vaultList).single().startsWith("Seiful este gol."))
    }

    @Test fun appearanceIsSavedAndAppliedToTheNextScreen() {
        val activity = launch<AppearanceActivity>()
        click(activity, R.id.skinOceanCard)
        activity.findViewById<android.widget.SeekBar>(R.id.fontSeek).progress = 30
        click(activity, R.id.compactCheck)
        activity.findViewById<android.widget.Spinner>(R.id.viewerBgSpinner).setSelection(3)
        click(activity, R.id.applyAppearanceButton)
        assertEquals(listOf(SkinPrefs.OCEAN, "115", "true", "3"), listOf(SkinPrefs.skin(app), "${SkinPrefs.fontPercent(app)}", "${SkinPrefs.compact(app)}", "${SkinPrefs.viewerBgMode(app)}"))
        val next = launch<MainActivity>(Intent(Intent.ACTION_VIEW, uriOf(pdf("a.pdf", "Text"))))
        assertEquals(0xFF0B2540.toInt(), SkinPrefs.color(next, R.attr.appBg))
        assertEquals(1.15f, next.resources.configuration.fontScale, 0.001f)
        assertEquals(android.graphics.Color.BLACK, (next.findViewById<android.widget.ImageView>(R.id.mainPageImage).background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(8, next.findViewById<LinearLayout>(R.id.mainLibraryList).getChildAt(0).paddingTop)
    }

    @Test fun backupExportsSettingsWithoutSecretsAndRestoresThem() {
        SkinPrefs.save(app, SkinPrefs.PAPER, 120, true, 1)
        AppLockPrefs.setPin(app, "4321")
        ScanStoragePrefs.setCloudTree(app, Uri.parse("content://cloud/tree/root"), "Drive")
        ScanStoragePrefs.setLocalTree(app, Uri.parse("content://sd/tree/scans"), "Card SD")
        val reflow = launch<ReflowReadActivity>().also { r -> repeat(2) { click(r, R.id.reflowLarger) } }
        SmartRulesStore(app).add(SmartRule("factura", "Facturi", "", uploadCloud = false))
        PdfHistoryStore(app).addOrTouch("file:///d/a.pdf", "a.pdf", 2)
        val activity = launch<BackupRestoreActivity>()
        click(activity, R.id.backupExport)
        val backup = tmp.newFile("backup.json").also { answer(activity, it) }
        val json = org.json.JSONObject(backup.readText())
        assertEquals("paper", json.getJSONObject("appearance_v16").getString("skin"))
        assertFalse(backup.readText(), Regex("secret|tree_uri|4321|Drive|Card SD").containsMatchIn(backup.readText()))

        listOf("appearance_v16", "app_lock_prefs", "smart_rules", "pdf_viewer_history").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        click(reflow, R.id.reflowSmaller)
        ScanStoragePrefs.setLocalTree(app, null, ""); ScanStoragePrefs.setCloudTree(app, Uri.parse("content://cloud/tree/other"), "Dropbox")
        click(activity, R.id.backupImport); answer(activity, backup)
        assertTrue(textOf(activity, R.id.backupStatus).startsWith("Backup restaurat."))
        assertEquals(listOf("paper", "120", "factura", "a.pdf"), listOf(SkinPrefs.skin(app), "${SkinPrefs.fontPercent(app)}", SmartRulesStore(app).all().single().keyword, PdfHistoryStore(app).all().single().title))
        assertFalse(AppLockPrefs.hasPin(app))
        val reopened = launch<ReflowReadActivity>().also { click(it, R.id.reflowLarger) }
        assertEquals("Text 21sp", textOf(reopened, R.id.reflowStatus))
        val storage = launch<ScanStorageSettingsActivity>()
        assertEquals(listOf("Scanările se salvează în: Telefon / Download / PDF SCAN", "Folder Cloud: Dropbox"), listOf(textOf(storage, R.id.storageLocalLabel), textOf(storage, R.id.storageCloudLabel)))
        click(activity, R.id.backupImport); answer(activity, tmp.newFile("bad.json").apply { writeText("not json") })
        assertTrue(textOf(activity, R.id.backupStatus).startsWith("Backup invalid"))
    }
}
