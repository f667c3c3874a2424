/*
 * Shows the details of one procedure, chosen by the psid extra, as a list of section headers,
 * text, Markdown tables, images and links, and lets the user bookmark it. onCreate sets up the
 * edge-to-edge guidelines, the toolbar and the RecyclerView with its RuleAdapter, then starts a
 * load; the retry button runs the same load again. The companion functions turn section titles,
 * body text and link lists into adapter items, and addContentItems splits text into text, table
 * and image blocks. The bookmark menu items write to FavoriteStore, and onPrepareOptionsMenu shows
 * whichever of the two matches the stored favorites.
 */
package jp.co.mivavio.piyolog.childcare

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.sync.GovLink
import app.article.BlockType
import app.model.DataManager
import unnamed.ContentBlock
import unnamed.CoroutineLauncher
import unnamed.EdgeInsetsSpec
import unnamed.EdgeSide
import unnamed.ErrorHelper
import unnamed.FavoriteStore
import unnamed.HeaderItem
import unnamed.LinkItem
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.MarkdownNormalizer
import unnamed.RuleAdapter
import unnamed.SectionHeaderItem
import unnamed.SectionKind
import unnamed.fetchProcedureDetail
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets
import androidx.core.view.ViewCompat

class GovProcedureDetailActivity : BaseActivity() {
    /**
     * Set from the psid extra in onCreate; when that extra is absent the activity finishes before
     * this field is ever set.
     */
    private lateinit var psid: String
    /**
     * An empty string when the city_code extra is missing.
     */
    private lateinit var cityCode: String
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RuleAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_gov_procedure_detail)
        val top = findViewById<Guideline>(R.id.guideline_top)
        val bottom = findViewById<Guideline>(R.id.guideline_bottom)
        top.applyGuideLineInsets(EdgeSide.Top)
        bottom.applyGuideLineInsets(EdgeSide.Bottom)

        val psidExtra = intent.getStringExtra("psid")
        // Returning here skips every later setup step, so the toolbar, list and load never start
        // without a psid.
        if (psidExtra == null) {
            finish()
            return
        }
        psid = psidExtra!!
        cityCode = intent.getStringExtra("city_code") ?: ""

        // ToolBar
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.show()

        // リスト

        recyclerView = findViewById<View>(R.id.rules_recyclerview) as RecyclerView
        // EdgeInsetsSpec handles the bottom window inset for the list.
        ViewCompat.setOnApplyWindowInsetsListener(
            recyclerView,
            EdgeInsetsSpec(EdgeSide.Bottom, 0)
        )
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        adapter = RuleAdapter()
        recyclerView.adapter = adapter
        // Without an item animator, adapter changes show at once, with no animation.
        recyclerView.itemAnimator = null

        val retryButton = findViewById<Button>(R.id.error_retry_button)
        retryButton.setOnClickListener {
            loadProcedureDetail()
        }

        loadProcedureDetail()

    }


    /**
     * The menu is inflated into the toolbar with its own click listener; onOptionsItemSelected
     * only handles the home arrow.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        toolbar.inflateMenu(R.menu.favorite)
        toolbar.setOnMenuItemClickListener(
            Toolbar.OnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.bookmark -> {
                        // Stores psid as a favorite; which bookmark item is visible is decided in
                        // onPrepareOptionsMenu from FavoriteStore.
                        FavoriteStore.addFavorite(this, psid)
                        return@OnMenuItemClickListener true
                    }
                    R.id.bookmark_remove -> {
                        FavoriteStore.removeFavorite(this, psid)
                        return@OnMenuItemClickListener true
                    }
                }
                // Any other item id is reported as unhandled.
                false
            }
        )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        Log.d("ProcedureDetail", "onPrepareOptionMenu")
        val favoriteIds = FavoriteStore.getFavorites(this).ids
        // Exactly one of bookmark and bookmark_remove is visible: a stored favorite shows remove,
        // otherwise add.
        if (favoriteIds.contains(psid)) {
            Log.d("ProcedureDetail", "is Favorite")
            menu?.findItem(R.id.bookmark)?.isVisible = false
            menu?.findItem(R.id.bookmark_remove)?.isVisible = true
        } else {
            Log.d("ProcedureDetail", "is not Favorite")
            menu?.findItem(R.id.bookmark)?.isVisible = true
            menu?.findItem(R.id.bookmark_remove)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Runs from onCreate and from the retry button, so each attempt starts from the same state:
     * error group shown, list group, not-found text and list hidden.
     */
    private fun loadProcedureDetail() {
        findViewById<Group>(R.id.error_group).visibility = View.VISIBLE
        findViewById<Group>(R.id.list_group).visibility = View.GONE
        findViewById<TextView>(R.id.errors_notfound).visibility = View.GONE
        // リスト自体も非表示に
        recyclerView.visibility = View.GONE


        // Null when no baby is selected; the value is passed on as it is.
        val activeChildId = DataManager.getInstance().getSelectedBaby(this)?.babyIdValue
        val credential = DataManager.getInstance().measurement
        // The work runs in lifecycleScope, so it is tied to this activity's lifecycle.
        CoroutineLauncher.launch(
            scope = lifecycleScope,
            block =
            fetchProcedureDetail(
                activeChildId,
                credential,
                this,
            )
        )

    }

    companion object {

        /**
         * Kind given to SectionHeaderItem by addLinkItems and addSectionIfNotEmpty, while
         * addSection passes 1 instead.
         */
        private const val DEFAULT_KIND = 0

        /**
         * The header is added even when content is empty, unlike addSectionIfNotEmpty, which then
         * adds nothing.
         */
        fun addSection(
            adapter: RuleAdapter, title: String,
            content: String, kind: SectionKind
        ) {
            adapter.add(SectionHeaderItem(title, kind, 1))
            if (content.isEmpty()) return
            addContentItems(adapter, content)
        }

        fun addLinkItems(
            adapter: RuleAdapter, title: String,
            links: List<GovLink>, kind: SectionKind,
        ) {
            // Links with an empty uri are dropped, and when all of them are dropped not even the
            // section header is added.
            if (links.isNotEmpty()) {
                val linkItems = mutableListOf<LinkItem>()
                links.forEach { link ->
                    if (link.uri.isEmpty()) return@forEach
                    linkItems.add(
                        LinkItem(
                            title = link.title,
                            url = link.uri,
                        )
                    )
                }
                if (linkItems.isNotEmpty()) {
                    adapter.add(SectionHeaderItem(title, kind, DEFAULT_KIND))
                    linkItems.forEach { link ->
                        adapter.add(link)
                    }
                }

            }
        }

        /**
         * Works in three passes: split lines that pair text with an image URL, group the lines
         * into text, table and image blocks, then add one HeaderItem per block in order.
         */
        fun addContentItems(
            adapter: RuleAdapter, content: String,
        ) {

            // ① 「テキスト;画像URL 説明」形式の行を、テキスト・画像URL・説明の各行に分ける。
            val tableImageRegex = Regex(
                pattern = """^(.*?);(https?://.*\.(?:png|PNG|jpe?g|JPE?G|gif|GIF)(?:\?.*)?)(?:\s+(.*))?$"""
            )
            // Markdown正規化
            val tmpContent = MarkdownNormalizer.normalize(content)
            // Example: the text "Form", a ";", an http URL ending in .png and then " See note"
            // become the three lines "Form", the URL and "See note"; with no trailing text only
            // two lines are written.
            val tmpLines = StringBuilder()
            tmpContent.lines().forEach { tmpLine ->
                val stripped = tmpLine.trim()
                // The match is tested on the trimmed line, but lines that don't match are kept
                // untrimmed.
                if (tableImageRegex.containsMatchIn(stripped)) {
                    // The !! holds because find succeeds whenever containsMatchIn did; rest is
                    // empty when its optional group did not match.
                    val (img, url, rest) = tableImageRegex.find(stripped)!!.destructured
                    tmpLines.appendLine(img.trim())
                    tmpLines.appendLine(url.trim())
                    if (rest.isNotBlank()) {
                        tmpLines.appendLine(rest.trim())
                    }
                } else {
                    tmpLines.appendLine(tmpLine)
                }
            }
            // Matches a line that is only an http(s) image URL, with an optional query string;
            // step ① put such URLs from text-image lines onto lines of their own, so they can
            // match here.
            val imageRegex =
                Regex("""^https?://.*\.(png|PNG|jpe?g|JPE?G|gif|GIF)(\?.*)?$""")
            // ② 行をテキスト・表・画像のブロックに分ける
            val blocks = mutableListOf<ContentBlock>()
            val buf = StringBuilder()
            var inTable = false
            // Every line was added with appendLine, so the last element here is an empty string.
            for (line in tmpLines.lines()) {
                val stripped = line.trim()
                // ② 表の開始判定
                val looksLikeTable = stripped.startsWith("|") &&
                    stripped.endsWith("|") &&
                    stripped.count { it == '|' } >= 2
                when {
                    // 表の開始行
                    !inTable && looksLikeTable -> {
                        // Text gathered so far becomes a TEXT block first, so the table starts in
                        // an empty buffer.
                        if (buf.isNotEmpty()) {
                            blocks.add(ContentBlock(BlockType.TEXT, buf.toString()))
                            buf.clear()
                        }
                        inTable = true
                        buf.appendLine(line)
                    }
                    // 表の継続行
                    inTable -> {
                        if (looksLikeTable) {
                            buf.appendLine(line)
                        } else {
                            // The first line that is not a row closes the table and starts the
                            // next buffer, so that line is kept.
                            blocks.add(ContentBlock(BlockType.TABLE_MARKDOWN, buf.toString()))
                            buf.clear()
                            buf.appendLine(line)
                            inTable = false
                        }
                    }
                    // 表以外の通常テキスト or 画像行
                    else -> {
                        // An image line splits the text around it: the text before becomes its own
                        // block and the URL a separate IMAGE block.
                        if (imageRegex.containsMatchIn(stripped)) {
                            if (buf.isNotEmpty()) {
                                blocks.add(ContentBlock(BlockType.TEXT, buf.toString()))
                                buf.clear()
                            }
                            blocks.add(ContentBlock(BlockType.IMAGE, stripped))
                        } else {
                            buf.appendLine(line)
                        }
                    }
                }
            }
            // Whatever is left is flushed with the type matching the state the loop ended in, so
            // content ending in a table row gives a TABLE_MARKDOWN block.
            if (buf.isNotEmpty()) {
                val type = if (inTable) {
                    BlockType.TABLE_MARKDOWN
                } else {
                    BlockType.TEXT
                }
                blocks.add(ContentBlock(type, buf.toString()))
            }

            // ③ ブロックをアダプタに追加する
            for (block in blocks) {
                // HeaderItem gets 1 for text, 3 for tables and 2 for images, and the last two also
                // get false.
                when (block.type) {
                    BlockType.TEXT -> {
                        adapter.add(HeaderItem(block.body, 1))
                    }
                    BlockType.TABLE_MARKDOWN -> {
                        adapter.add(
                            HeaderItem(
                                block.body,
                                3,
                                false
                            )
                        )
                    }
                    BlockType.IMAGE -> {
                        adapter.add(HeaderItem(block.body, 2, false))
                    }
                    else -> ErrorHelper.unreachable()
                }
            }
        }

        /**
         * Unlike addSection, nothing is added for empty content, and an empty title adds the
         * content with no header.
         */
        fun addSectionIfNotEmpty(
            adapter: RuleAdapter, title: String,
            content: String, kind: SectionKind
        ) {
            if (content.isEmpty()) return
            if (title.isNotEmpty()) adapter.add(SectionHeaderItem(title, kind, DEFAULT_KIND))
            addContentItems(adapter, content)
        }
    }

}
