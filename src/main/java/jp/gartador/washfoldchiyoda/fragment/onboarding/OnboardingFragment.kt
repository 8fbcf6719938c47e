/*
 * Runs a four-page image tutorial. initViews fills an OnboardingPagerAdapter with drawables, binds
 * it to a ViewPager2 and a TabLayout page indicator, and wires up the next and skip buttons. The
 * howToUse flag, read from the arguments in onCreate, decides how the user leaves: either through
 * the navigator's "move_user_register_confirm" route or by popping the back stack. onCreateView
 * must set rootActivity before initViews, which styles a button with it, and onDestroyView
 * detaches the mediator that initViews attached.
 */
package jp.gartador.washfoldchiyoda.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import util.setOnClickAction

class OnboardingFragment : AbstractCommonFragment() {


    private lateinit var rootActivity: RootActivityImpl

    // 使い方から開かれたかどうか
    private var howToUse = false

    /**
     * Reads the pager's page index, so it is valid only after initViews has set viewPager.
     */
    private val currentPosition: Int
        get() = viewPager!!.currentItem

    private var viewPager: ViewPager2? = null
    private var adapter: OnboardingPagerAdapter? = null

    private lateinit var tabLayout: TabLayout
    private var tabMediator: TabLayoutMediator? = null

    // 「次へ」ボタン
    private lateinit var nextButton: Button

    // 「スキップ」ボタン
    private lateinit var skipButton: Button

    private fun initViews(view: View) {
        viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        adapter = OnboardingPagerAdapter(this)

        adapter!!.addPage(R.drawable.tutorial01)
        adapter!!.addPage(R.drawable.tutorial02)
        adapter!!.addPage(R.drawable.tutorial03)
        adapter!!.addPage(R.drawable.tutorial04)

        viewPager!!.setAdapter(adapter)
        // Keeps one neighbouring page on each side laid out; for example, pages 0 to 2 while page
        // 1 is shown.
        viewPager!!.offscreenPageLimit = 1
        // The pager does not save its own instance state, so a recreated view does not restore the
        // last page shown.
        viewPager!!.isSaveEnabled = false

        viewPager!!.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (adapter == null) {
                    return
                }

                // With four pages lastIndex is 3, so page 3 hides the skip button and pages 0 to 2
                // show it.
                val lastIndex = adapter!!.itemCount - 1
                if (position == lastIndex) {
                    nextButton.text = getString(R.string.onboarding_next_button_text)
                    skipButton.visibility = View.GONE
                } else {
                    nextButton.text = getString(R.string.onboarding_next_button_text)
                    skipButton.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        tabLayout = view.findViewById<TabLayout>(R.id.pageIndicator)
        val tabConfigurationStrategy =
            TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int -> this.configureTab(tab, position) }

        // attach creates one tab per adapter item and keeps the selected tab in step with the
        // pager; configureTab leaves each tab blank.
        tabMediator = TabLayoutMediator(tabLayout, viewPager!!, tabConfigurationStrategy)
        tabMediator!!.attach()

        nextButton = view.findViewById<Button>(R.id.next_button)
        ButtonStyler.applyStyle(rootActivity, nextButton)

        nextButton.setOnClickAction(activity) {
            // On the last page this button leaves the tutorial the same way as skip; otherwise it
            // scrolls smoothly to the next page, for example from 1 to 2.
            if (currentPosition == adapter!!.itemCount - 1) {
                if(!howToUse) {
                    navigator.navigate(screenName,  "move_user_register_confirm",null)
                } else {
                    // 使い方から開かれた場合
                    rootActivity.supportFragmentManager.popBackStack()
                }
            } else {
                viewPager!!.setCurrentItem(currentPosition + 1, true)
            }
        }

        skipButton = view.findViewById<Button>(R.id.skip_button)
        skipButton.setOnClickListener { v ->
            onSkipClicked(v)
        }
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // タブの設定は不要
    }

    private fun onSkipClicked(v: View) {
        if(!howToUse) {
            navigator.navigate(screenName,  "move_user_register_confirm",null)
        } else {
            // 使い方から開かれた場合
            rootActivity.supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag stays false when there are no arguments or the key is absent.
        this.arguments?.let {
            if(it.containsKey("IS_HOW_TO_USE")) {
                howToUse = it.getBoolean("IS_HOW_TO_USE", false)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        rootActivity = this.activity as RootActivityImpl

        val view: View = inflater.inflate(R.layout.fragment_onboarding, container, false)

        initViews(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume, so the shared header is set up again for this screen, with the
        // header shown and the footer hidden.
        rootActivity.refreshHeader()
        rootActivity.leftNaviMode = 0
        rootActivity.headerBar.setLeftButtonType(3)
        rootActivity.headerBar.setLeftSubButtonType(3)
        rootActivity.headerBar.setRightButtonType(4)
        rootActivity.headerBar.setRightSubButtonType(4)
        rootActivity.setHeaderVisible(true)

        rootActivity.setFooterVisible(false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching removes the mediator's listeners from the pager and tab layout, which go away
        // with this view. initViews attaches a new mediator when the view is created again.
        if (tabMediator != null) {
            tabMediator!!.detach()
        }
        tabMediator = null
    }
}
