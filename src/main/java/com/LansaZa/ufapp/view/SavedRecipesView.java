package com.LansaZa.ufapp.view;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.adapters.RecipeRecyclerAdapter;
import com.LansaZa.ufapp.pojo.Recipe;
import com.LansaZa.ufapp.utils.rec_view.CustomItemAnimator;
import com.LansaZa.ufapp.utils.rec_view.OnItemClickListener;
import com.LansaZa.ufapp.utils.rec_view.RecyclerScrollListener;
import com.LansaZa.ufapp.utils.rec_view.SwipeToDismissListener2;

import java.util.List;

/**
 * Пользовательский view, который содержит разметку для отображения списка рецептов.
 */
public class SavedRecipesView extends RelativeLayout
{
    /** Список рецептов, который в данный момент отображен */
    private List<Recipe> recipes;
    /** ВЬЮШКА списка рецептов */
    private RecyclerView rvRecipes;
    /** Полупрозрачная вьюшка, которая затемняет экран при вводе поискового запроса */
    private View searchOverlay;
    /** ВЬЮШКА, показывающаяся, когда список рецептов пуст */
    private RelativeLayout noRecipesLayout;
    /** ВЬЮШКА, показывающаяся, когда поиск не дал результатов */
    LinearLayout nothingFoundLayout;
    /** Обработчик нажатия по элементу списка рецептов */
    private OnItemClickListener onClickListener;
    /** Слушатель, который срабатывает, когда рецепт был удален из списка */
    private RecipeDeletedListener recipeDeletedListener;
    /** Слушатель, который срабатывает, когда рецепт был выбран пользователем */
    private RecipeClickedListener recipeClickedListener;
    /** Высота статус-бара */
    private int statusBarHeight;
    /**
     * Слушатель событий dismiss&restore для элементов списка
     * (используется для удаления рецепта смахиванием влево)
     */
    private SwipeToDismissListener2.DismissCallbacks dismissCallbacks;
    /** Обработчик событий свайпа влево. Взаимодействует с обработчиком прикосновений для списка рецептов. */
    private SwipeToDismissListener2 dismissListener;

    public SavedRecipesView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public SavedRecipesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SavedRecipesView(Context context)
    {
        super(context);
    }

    /**
     * Вызывается, когда разметка вьюшки полностью загружена
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // These lookups assume the inflated children carry these ids and types; a missing id
        // leaves the field null and the listener setup below fails immediately.
        rvRecipes = (RecyclerView) findViewById(R.id.recipesRecyclerView);
        searchOverlay = findViewById(R.id.searchResultsTouchOverlay);
        noRecipesLayout = (RelativeLayout) findViewById(R.id.noRecipesLayout);
        nothingFoundLayout = (LinearLayout) findViewById(R.id.nothingFoundLayout);

        // The status bar height is read from the platform's own dimension resource; when the id is
        // not found (0), statusBarHeight stays 0.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
            statusBarHeight = getResources().getDimensionPixelSize(resId);

        searchOverlay.setOnClickListener(new OnClickListener()
        {
            /**
             * При нажатии на оверлей он скрывается, а клавиатура убирается
             * @param v - на какое вью нажали (searchOverlay) (не используется)
             */
            @Override
            public void onClick(View v)
            {
                dismissOverlay();
            }
        });

        // The empty-list message stays hidden until setRecipes decides otherwise.
        noRecipesLayout.setVisibility(GONE);

        //configure "no recipes" layout
        String noRecipesMessagePart1 = getContext().getResources().
                getString(R.string.recipes_list_empty_message_part1);
        String noRecipesMessagePart2 = getContext().getResources().
                getString(R.string.recipes_list_empty_message_part2);
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(noRecipesMessagePart1);
        ssb.append(noRecipesMessagePart2);
        // делаем первый кусочек сообщения текста жирным
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                noRecipesMessagePart1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) noRecipesLayout.findViewById(R.id.noRecipesTv)).setText(ssb);

        //вертикальный layout manager
        rvRecipes.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));


        ////////////////// Обработчики событий
        rvRecipes.setItemAnimator(new CustomItemAnimator());

        onClickListener = new OnItemClickListener(getContext(), new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The adapter is assumed set by the time a click arrives; setRecipes is the only
                // place that installs one.
                final RecipeRecyclerAdapter adapter = (RecipeRecyclerAdapter) rvRecipes.getAdapter();

                final int markedViewPosition = adapter.getMarkedViewPosition();
                final int clickedPosition = rvRecipes.getChildAdapterPosition(v);

                // Three cases: no marked row opens the recipe, a different row clicked while one
                // is marked finalizes that deletion, and a click on the marked row itself restores
                // it.
                if (clickedPosition != markedViewPosition)
                {
                    // -1 means no row is currently marked as deleted.
                    if (markedViewPosition == -1)
                    {
                        if (recipeClickedListener != null)
                        {
                            //Перейти в экран просмотра рецепта
                            final Recipe clickedRecipe = adapter.getItem(clickedPosition);

                            recipeClickedListener.onRecipeClickedCallback(clickedRecipe);
                        }
                    }
                    else
                    {
                        // Adapter changes are posted to run after the current touch dispatch
                        // rather than mutating the list from inside the click handler.
                        rvRecipes.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Окончательно "удалить" рецепт
                                Recipe deletedRecipe = adapter.performMarkedDeletion(true);
                                // performMarkedDeletion may return null, so the callback fires
                                // only for a recipe that was actually removed.
                                if (recipeDeletedListener != null && deletedRecipe != null)
                                    recipeDeletedListener.onRecipeDeletedCallback(deletedRecipe);
                            }
                        });
                    }
                }
                else
                {
                    //"Воскресить" рецепт
                    rvRecipes.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // clickedPosition is captured before posting so the restore targets
                            // the row that was tapped even if layout changes before the runnable
                            // runs.
                            adapter.unMarkAsDeleted((RecipeRecyclerAdapter.ViewHolder) rvRecipes.getChildViewHolder(v),
                                    clickedPosition);
                        }
                    });
                }
            }
        });

        // анимация удаления рецепта
        // когда слушатель получил сигнал о том, что рецепт смахнули влево, рецепт уезжает за левый край экрана,
        // а затем мы помечаем рецепт как удаленный
        dismissCallbacks = new SwipeToDismissListener2.DismissCallbacks()
        {
            @Override
            public boolean canDismiss(int position)
            {
                // Every row may be swiped away; no position is excluded.
                return true;
            }

            @Override
            public void performRestore(RecyclerView recyclerView, View viewToRestore)
            {
                final RecipeRecyclerAdapter adapter = (RecipeRecyclerAdapter) rvRecipes.getAdapter();

                //сохраняем позицию и holder вьюшки до отложенного вызова
                final int currentViewPosition = rvRecipes.getChildAdapterPosition(viewToRestore);
                final RecipeRecyclerAdapter.ViewHolder holder = (RecipeRecyclerAdapter.ViewHolder)
                        rvRecipes.getChildViewHolder(viewToRestore);

                rvRecipes.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.unMarkAsDeleted(holder, currentViewPosition);
                    }
                });
            }

            @Override
            public void onDismiss(RecyclerView recyclerView, View viewToDismiss)
            {
                final DisplayMetrics metrics = getResources().getDisplayMetrics();

                //сохраняем позицию и holder вьюшки до окончания анимации
                final int currentViewPosition = rvRecipes.getChildAdapterPosition(viewToDismiss);
                final RecipeRecyclerAdapter.ViewHolder viewHolder = (RecipeRecyclerAdapter.ViewHolder)
                        rvRecipes.getChildViewHolder(viewToDismiss);

                //анимация ухода рецепта за левый край экрана
                viewHolder.itemView.animate()
                        .translationX(metrics.widthPixels * -1)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                //когда анимация закончится, помечаем рецепт как удаленный
                                rvRecipes.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The adapter is fetched again here in case setRecipes
                                        // replaced it during the animation.
                                        Recipe deletedRecipe = ((RecipeRecyclerAdapter)rvRecipes.getAdapter())
                                                .markAsDeleted(viewHolder, currentViewPosition);
                                        if (deletedRecipe != null && recipeDeletedListener != null)
                                            recipeDeletedListener.onRecipeDeletedCallback(deletedRecipe);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).start();
            }
        };

        dismissListener = new SwipeToDismissListener2(rvRecipes, dismissCallbacks);
        // Only left swipes dismiss a row.
        dismissListener.setSwipeDirection(SwipeToDismissListener2.SwipeDirection.LEFT);

        // The swipe listener takes raw touches, the click listener sits on item touches, and the
        // scroll listener receives both, so scrolling can suppress swipes and clicks.
        rvRecipes.setOnTouchListener(dismissListener);
        rvRecipes.addOnItemTouchListener(onClickListener);
        rvRecipes.addOnScrollListener(new RecyclerScrollListener(dismissListener, onClickListener));
    }

    /**
     * Возвращает рецепт, помеченный как удаленный, или null, если адаптер не задан
     */
    public Recipe getMarkedRecipe()
    {
        RecipeRecyclerAdapter adapter = (RecipeRecyclerAdapter) rvRecipes.getAdapter();
        return adapter != null ? adapter.getMarkedRecipe() : null;
    }

    /**
     * Убирает оверлей с затемнением и скрывает клавиатуру
     */
    public void dismissOverlay()
    {
        searchOverlay.setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly by the user.
        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Taking focus onto this view pulls it off the search field, dropping its cursor.
        requestFocus(); //убирает курсор с поля ввода
    }

    /**
     * Отображает сообщение об отсутствии результатов для запроса searchQuery,
     * если список рецептов <b>recipes</b> пуст или содержит 0 элементов
     * @param searchQuery запрос, для которого не были найдены результаты (используется для подсвечивания)
     */
    public void tryShowNothingFoundLayout(String searchQuery)
    {
        // Nothing is shown when the current list has results; the layout is only ever made visible
        // here, and setRecipes hides it.
        if (recipes == null || recipes.size() == 0)
        {
            //подсвечиваем запрос в тексте сообщения
            String sourceTxt = getResources().getString(R.string.catalog_search_nothing_found);
            //в sourceTxt '%1$s' - это placeholder, который будет заменен на searchQuery
            int pos = sourceTxt.indexOf("%1$s");

            String finalTxt = String.format(sourceTxt, searchQuery);

            SpannableStringBuilder ssb = new SpannableStringBuilder(finalTxt);
            //выделяем жирным и зеленым searchQuery
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_main)), pos, pos + searchQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), pos, pos + searchQuery.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            TextView tv = (TextView) nothingFoundLayout.findViewById(R.id.catalogSearchNotFoundTextView);
            tv.setText(ssb);

            nothingFoundLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Показывает оверлей с затемнением
     */
    public void showOverlay()
    {
        searchOverlay.setVisibility(VISIBLE);
    }

    /**
     * Выставляет список рецептов и отображает его
     */
    public void setRecipes(List<Recipe> recipes, boolean fromSearch)
    {
        if (fromSearch)
        {
            // Both search branches hide both layouts; the "nothing found" message is left to
            // tryShowNothingFoundLayout.
            if (recipes == null || recipes.size() == 0)
            {
                noRecipesLayout.setVisibility(GONE);
                nothingFoundLayout.setVisibility(GONE);
            }
            else
            {
                noRecipesLayout.setVisibility(GONE);
                nothingFoundLayout.setVisibility(GONE);
            }
        }
        else
        {
            // Outside a search an empty or null list shows the empty-list message instead.
            if (recipes == null || recipes.size() == 0)
            {
                noRecipesLayout.setVisibility(VISIBLE);
                nothingFoundLayout.setVisibility(GONE);
            }
            else
            {
                noRecipesLayout.setVisibility(GONE);
                nothingFoundLayout.setVisibility(GONE);
            }
        }

        this.recipes = recipes;
        // Each call builds a fresh adapter, so any row marked for deletion in the old one is
        // dropped without its callback.
        RecipeRecyclerAdapter adapter = new RecipeRecyclerAdapter(getContext(), recipes);
        rvRecipes.setAdapter(adapter);
    }

    /**
     * Оповестить адаптер о том, что список рецептов изменился
     */
    public void notifyRecipesListChanged()
    {
        // Throws if called before setRecipes has installed an adapter.
        rvRecipes.getAdapter().notifyDataSetChanged();
    }

    /**
     * Слушатель событий удаления рецепта
     */
    public interface RecipeDeletedListener
    {
        void onRecipeDeletedCallback(Recipe deletedRecipe);
    }

    /**
     * Слушатель событий нажатий на рецепт
     */
    public interface RecipeClickedListener
    {
        void onRecipeClickedCallback(Recipe clickedRecipe);
    }

    /**
     * Установка новых слушателей событий
     */
    public void setRecipeDeletedListener(RecipeDeletedListener recipeDeletedListener)
    {
        this.recipeDeletedListener = recipeDeletedListener;
    }
    public void setRecipeClickedListener(RecipeClickedListener recipeClickedListener)
    {
        this.recipeClickedListener = recipeClickedListener;
    }
}
