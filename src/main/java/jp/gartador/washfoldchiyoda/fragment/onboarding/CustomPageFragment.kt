/*
 * Shows one onboarding image. newInstance stores a drawable resource id in the arguments bundle,
 * onCreate reads it back into pageResId, and onCreateView inflates the page layout and passes the
 * id to its ImageView. The fragment has to be built through newInstance before it is attached,
 * because onCreate is the only place the arguments are read.
 */
package jp.gartador.washfoldchiyoda.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl

class CustomPageFragment : Fragment() {

    private var rootActivity: RootActivityImpl? = null


    /**
     * This stays null only when the fragment has no arguments. newInstance always sets a bundle,
     * so calling it with a null id leaves the key absent, and onCreate then stores -1 here.
     */
    private var pageResId: Int? = null

    private lateinit var pageImageView: ImageView

    private fun initImageView(view: View) {
        pageImageView = view.findViewById<ImageView>(R.id.page_image)
        pageResId?.let { pageImageView.setImageResource(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            pageResId = requireArguments().getInt(ARG_PARAM1, -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The cast throws if the host activity is not a RootActivityImpl.
        rootActivity = this.activity as RootActivityImpl

        val view: View = inflater.inflate(R.layout.fragment_custom_page, container, false)

        initImageView(view)

        return view
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param pageResId Image resource id of the page.
         * @return A new instance of fragment CustomPageFragment.
         */
        fun newInstance(pageResId: Int?): CustomPageFragment {
            val fragment = CustomPageFragment()
            val args = Bundle()
            if (pageResId != null) {
                args.putInt(ARG_PARAM1, pageResId)
            }
            fragment.setArguments(args)
            return fragment
        }
    }
}
