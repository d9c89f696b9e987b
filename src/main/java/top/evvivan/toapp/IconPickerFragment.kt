/*
 * Lets the user pick an icon from a grid and hands the choice back to the screen that opened it as
 * a fragment result. Category chips and a search box both refill one mutable list, iconList, which
 * the inner IconAdapter reads directly, so each change ends with notifyDataSetChanged.
 * onViewCreated must run IconManager.init and set the localized category labels before anything
 * loads. Tapping an icon records its use, posts the result with the slot position taken from the
 * arguments, and pops this fragment.
 */
package top.evvivan.toapp

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import top.evvivan.toapp.utils.DraftConstants
import top.evvivan.toapp.utils.EdgeToEdgeUtils
import top.evvivan.toapp.utils.IconManager

class IconPickerFragment : Fragment() {

  private var iconAdapter: IconAdapter? = null
  private var selectedIcon: IconManager.IconData? = null
  /**
   * Compared by plain string equality with allCategory and popularCategory, which hold localized
   * labels, so chip text and this value must match exactly.
   */
  private var selectedCategoryId: String = ""

  private lateinit var allCategory: String
  private lateinit var popularCategory: String
  private var currentSelectedIconId: String? = null
  /**
   * Slot index read from the arguments and returned unchanged in the result; stays -1 when there
   * are no arguments or no such key.
   */
  private var currentIconPosition: Int = -1

  private val iconList = mutableListOf<IconManager.IconData>()
  /**
   * Runs on every edit of the search box. A blank query falls back to the selected category. Any
   * other text searches all icons regardless of category, matching the localized name
   * case-insensitively, so "AR" matches a name containing "ar".
   */
  private fun filterIcons(query: String) {
    val filtered = if (query.isBlank()) {
      when (selectedCategoryId) {
          popularCategory -> IconManager.getPopularIcons(requireContext(), 50)
          allCategory -> IconManager.getAllIcons(requireContext())
          else -> IconManager.getIconsByCategory(requireContext(), selectedCategoryId)
      }
    } else {
      IconManager.getAllIcons(requireContext())
          .filter { iconData ->
            val name = getString(iconData.nameResId)
            name.contains(query, ignoreCase = true)
          }
    }

    iconList.clear()
    iconList.addAll(filtered)
    iconAdapter?.notifyDataSetChanged()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    currentIconPosition = arguments?.getInt(DraftConstants.EXTRA_ICON_POSITION, -1) ?: -1
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_icon_picker, container, false)
    EdgeToEdgeUtils.applyNavBarBottomPadding(view.findViewById(R.id.iconGrid))
    return view
  }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize icons
        IconManager.init(requireContext())

        // Initialize category names from localized strings
        allCategory = getString(R.string.icon_picker_all)
        popularCategory = getString(R.string.icon_picker_popular)
        selectedCategoryId = allCategory

        val btnBack: ImageView = view.findViewById(R.id.btnBack)
        val etSearch: EditText = view.findViewById(R.id.etSearch)
        val categoryContainer: LinearLayout = view.findViewById(R.id.categoryContainer)
        val iconGrid: RecyclerView = view.findViewById(R.id.iconGrid)

        btnBack.setOnClickListener { parentFragmentManager.popBackStack() }

        // Tied to viewLifecycleOwner, so it is removed when this view is destroyed. System back
        // pops the fragment like the toolbar button, and no result is posted.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        })

        // Setup search
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterIcons(s.toString())
            }
        })

        // Setup categories and icons
        setupCategories(categoryContainer)
        // The adapter must exist before loadIcons fills the list; until setupIconGrid runs,
        // iconAdapter is null and notify calls are skipped.
        setupIconGrid(iconGrid)
        loadIcons(allCategory)
    }

  /**
   * Column count from the screen width in dp: 840 and up gives 8, 600 to 839 gives 6, narrower
   * gives 4. For example, 700dp gives 6 columns.
   */
  private fun adaptiveSpanCount(): Int {
    val c = resources.configuration
    val w = c.screenWidthDp
    return when {
      w >= 840 -> 8
      w >= 600 -> 6
      else -> 4
    }
  }

  /**
   * Rebuilds every chip, including after each chip tap, because styling is set only when a chip is
   * created. The chip equal to selectedCategoryId gets dark text and a rounded background with a
   * 24dp radius; the others get secondary text and no background. Padding and margin are raw
   * pixels.
   */
  private fun setupCategories(container: LinearLayout) {
    container.removeAllViews()
    val categories = IconManager.getCategories(requireContext())

    categories.forEach { categoryId ->
      val categoryView = TextView(requireContext()).apply {
        text = categoryId
        textSize = 14f
        setPadding(32, 16, 32, 16)
        setTextColor(if (categoryId == selectedCategoryId) 
          ContextCompat.getColor(requireContext(), R.color.black)
        else 
          ContextCompat.getColor(requireContext(), R.color.text_secondary))
        
        if (categoryId == selectedCategoryId) {
          background = GradientDrawable().apply {
            setColor(Color.parseColor("#F0F0F0"))
            cornerRadius = 24 * resources.displayMetrics.density
          }
        }
        
        // The id is stored before the rebuild so the tapped chip is the one highlighted. Loading
        // then goes by category only.
        setOnClickListener {
          selectedCategoryId = categoryId
          // Update UI for all categories
          setupCategories(container)
          loadIcons(categoryId)
        }
        
        layoutParams = LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
          marginEnd = 16
        }
      }
      container.addView(categoryView)
    }
  }

  private fun setupIconGrid(recyclerView: RecyclerView) {
    iconAdapter = IconAdapter(iconList) { iconData ->
      onIconSelected(iconData)
    }
    
    recyclerView.apply {
      layoutManager = GridLayoutManager(context, adaptiveSpanCount())
      adapter = iconAdapter
      setHasFixedSize(true)
    }
  }

  /**
   * Uses the same category rules as a blank search. The list is emptied and refilled in place, and
   * the adapter holds this same list object, so the notify call is all it needs.
   */
  private fun loadIcons(category: String) {
    iconList.clear()
    val icons = when (category) {
      popularCategory -> IconManager.getPopularIcons(requireContext(), 50)
      allCategory -> IconManager.getAllIcons(requireContext())
      else -> IconManager.getIconsByCategory(requireContext(), category)
    }
    iconList.addAll(icons)
    iconAdapter?.notifyDataSetChanged()
  }

  /**
   * The result is set on parentFragmentManager before popBackStack so a listener on that manager
   * under RESULT_ICON_PICKER receives it. The name is sent as the localized string under a literal
   * key.
   */
  private fun onIconSelected(iconData: IconManager.IconData) {
    IconManager.incrementUseCount(iconData.id)
    currentSelectedIconId = iconData.id
    val result = Bundle().apply {
      putString(DraftConstants.RESULT_SELECTED_ICON_ID, iconData.id)
      putString("selected_icon_name", getString(iconData.nameResId))
      putInt(DraftConstants.RESULT_SELECTED_ICON_POSITION, currentIconPosition)
    }

    parentFragmentManager.setFragmentResult(DraftConstants.RESULT_ICON_PICKER, result)
    parentFragmentManager.popBackStack()
  }

  inner class IconAdapter(
    private val icons: List<IconManager.IconData>,
    private val onItemClick: (IconManager.IconData) -> Unit
  ) : RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
      val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.item_icon, parent, false)
      return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
      val icon = icons[position]
      val isSelected = icon.id == currentSelectedIconId

      holder.imageView.setImageResource(icon.drawableRes)
      holder.imageView.setColorFilter(
        ContextCompat.getColor(holder.imageView.context, R.color.black)
      )
      holder.textView.text = getString(icon.nameResId)

      // Holders are recycled, so both branches set the background; without the else branch a
      // reused row would keep the selected frame. That frame has a 12dp radius and a 2px black
      // stroke.
      if (isSelected) {
        holder.rootLayout.background =
          GradientDrawable().apply {
            setColor(Color.parseColor("#F0F0F0"))
            cornerRadius = 12 * resources.displayMetrics.density
            setStroke(2, Color.BLACK)
          }
      } else {
        holder.rootLayout.setBackgroundResource(R.drawable.bg_icon_item)
      }

      holder.itemView.setOnClickListener { onItemClick(icon) }
    }

    override fun getItemCount(): Int = icons.size

    inner class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val imageView: ImageView = itemView.findViewById(R.id.iconImage)
      val textView: TextView = itemView.findViewById(R.id.iconName)
      /**
       * The cast requires item_icon's root to be a LinearLayout; any other root type throws
       * ClassCastException when a holder is created.
       */
      val rootLayout: LinearLayout = itemView as LinearLayout
    }
  }
}
