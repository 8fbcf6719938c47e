/*
 * Supplies one CustomPageFragment per stored drawable id to a ViewPager2, in the order the ids
 * were added. addPage skips null ids and sends no change notice, so pages are added before the
 * adapter is set on the pager.
 */
package jp.gartador.washfoldchiyoda.fragment.onboarding

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class OnboardingPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private val pageList: MutableList<Int> = ArrayList<Int>()

    override fun getItemCount(): Int {
        return pageList.size
    }

    override fun createFragment(position: Int): Fragment {
        val pageResId = pageList[position]
        return CustomPageFragment.newInstance(pageResId)
    }

    fun addPage(pageResId: Int?) {
        if (pageResId != null) {
            pageList.add(pageResId)
        }
    }
}
