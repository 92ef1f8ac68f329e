package com.LansaZa.ufapp.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.PointToDraw;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Простой пользовательский view, рисующий рамку распознавания</p>
 *
 * <p>Фон вокруг рамки закрашивается, в углах рамки рисуются уголки, посередине рамки проходит
 * мигающая полоска, а внутри рамки рисуются точки распознанных позиций.</p>
 */
public class BorderDrawer extends View
{
    /** Объект синхронизации для рисования, красок и списка точек */
    private final Object SYNC_OBJECT = new Object();
    /** Максимальное количество точек в списке, после которого старые точки удаляются */
    private final int MAX_RESULT_POINTS = 10;

    /** Радиус точки, отображающей позицию распознавания */
    private int pointRadius = 8;
    /** Ширина линии уголков рамки */
    private int cornerWidth;
    /** Длина угла */
    private int cornerLength;
    /** Длительность анимации средней полоски */
    private int middleLineAnimationDuration;
    /** Центр рамки относительно вертикали */
    private int centerY;
    /** Высота средней полоски */
    private int middleLineHeight;
    /** На сколько должна выходить средняя полоска за рамку (с каждой стороны) */
    private int middleLineOut;

    /** Рисовать ли среднюю полоску */
    private boolean drawMiddleLine;
    /** Будет ли анимироваться прозрачность средней полоски */
    private boolean middleLineAnimated;

    /** Таймер для перерисовки view */
    private Timer timer;
    /** Список точек, которые нужно отобразить */
    private ArrayList<PointToDraw> pointList = new ArrayList<PointToDraw>();
    /** Прямоугольник рамки распознавания */
    private Rect borderRect;
    /** Краска, закрашивающая фон view на всем протяжении, кроме рамки */
    private Paint backPaint;
    /** Краска, которой закрашиваются углы рамки */
    private Paint cornerPaint;
    /** Краска, которой закрашивается средняя полоска рамки */
    private Paint middleLinePaint;
    /** Краска, которая отображает точки зон распознавания */
    private Paint circlePaint;
    /** Анимация полоски рамки */
    private ValueAnimator middleLineAnimator;

    /** Таймер будет каждые DRAW_PERIOD миллисекунд перерисовывать view, чтобы анимировать точки */
    private static final long DRAW_PERIOD = 1L * 1000 / 30;
    /** Через POINT_LIFETIME миллисекунд точки пропадут */
    private static final long POINT_LIFETIME = 800 / 2;

    /**
     * Конструктор, которым пользуется фабричный метод из LayoutInflater.
     * @param context context
     * @param attrs attributes
     */
    public BorderDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both constructors read xml attributes; the single-argument View constructor is absent,
        // so this view must be created with an AttributeSet.
        getAttributes(attrs);
    }

    /**
     * Конструктор, которым можно пользоваться самому
     * @param context context
     * @param attrs attributes
     * @param defStyle defStyle
     */
    public BorderDrawer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        getAttributes(attrs);
    }

    /**
     * Считывает атрибуты из xml и настраивает размеры рамки и краски
     */
    private void getAttributes(AttributeSet attributeSet)
    {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.BorderDrawer);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int windowWidth = metrics.widthPixels;
        int windowHeight = metrics.heightPixels;

        //отступ рамки от верха view
        final int offset = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_borderTopOffset, 0);

        //рамка центрируется по горизонтали экрана
        int rectCenterX = (int) ((float) windowWidth / 2);
        // This screen-center value only serves as the default height below and is replaced by the
        // offset-based center afterwards.
        centerY = (int) ((float) windowHeight / 2);

        //считываем размеры рамки в пикселях или используем половину размеров экрана
        int borderWidth = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_borderSizeX, rectCenterX);
        int borderHeight = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_borderSizeY, centerY);

        //половина ширины и высоты рамки
        int halfWidth = (int) ((float) borderWidth / 2);
        int halfHeight = (int) ((float) borderHeight / 2);

        // The frame's vertical center is its half height below the top offset, e.g. offset 100 and
        // height 400 give centerY 300, top 100, bottom 500.
        centerY = halfHeight + offset;

        //создание рамки по указанным размерам
        borderRect = new Rect();
        // Horizontal placement uses the display width, not the view's width, so the frame is
        // centered only when the view spans the screen.
        borderRect.left = rectCenterX - halfWidth;
        borderRect.top = centerY - halfHeight;
        borderRect.right = rectCenterX + halfWidth;
        borderRect.bottom = centerY + halfHeight;

        cornerWidth = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_cornerLineWidth, 5);
        cornerLength = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_cornerSize, 10);

        //отобразить среднюю полоску?
        drawMiddleLine = typedArray.getBoolean(R.styleable.BorderDrawer_middleLine, true);
        //анимировать среднюю полоску (если отображать ее вообще?)
        middleLineAnimated = typedArray.getBoolean(R.styleable.BorderDrawer_middleLineAnimated, true);
        //длительность одного цикла анимации прозрачности полоски
        middleLineAnimationDuration = typedArray.getInteger(R.styleable.BorderDrawer_middleLinePeriod, 1500);
        //сколько пикселей средняя полоса выходит за границы рамки (с каждой стороны)
        middleLineOut = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_middleLineOverhang, 22);
        //высота средней полоски
        middleLineHeight = typedArray.getDimensionPixelSize(R.styleable.BorderDrawer_middleLineHeight, 5);

        //краска для фона
        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        int whiteCol = getResources().getColor(android.R.color.white);
        int backgroundColor = typedArray.getColor(R.styleable.BorderDrawer_overlayColor, whiteCol);
        backPaint.setColor(backgroundColor);

        //краска для углов рамки
        cornerPaint = new Paint();
        cornerPaint.setAntiAlias(true);
        int cornerColor = typedArray.getColor(R.styleable.BorderDrawer_cornerTint, whiteCol);
        cornerPaint.setColor(cornerColor);

        //краска для средней полосы рамки
        middleLinePaint = new Paint();
        middleLinePaint.setAntiAlias(true);
        //средняя полоса того же цвета, что и углы; аниматор меняет только ее прозрачность
        int midLineColor = cornerColor;
        middleLinePaint.setColor(midLineColor);

        //краска для points (точек, рисующих зоны распознавания)
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        //круги будут цвета углов
        circlePaint.setColor(cornerColor);

        //заканчиваем с атрибутами
        typedArray.recycle();
    }

    /**
     * Создает и запускает аниматор прозрачности краски средней полоски; таймер перерисовки
     * запускается в onAttachedToWindow
     */
    @Override
    protected void onFinishInflate()
    {
        //Аниматор для прозрачности
        middleLineAnimator = ValueAnimator.ofInt(255, 0);
        // REVERSE with INFINITE repeats fades 255 to 0 and back each period of
        // middleLineAnimationDuration.
        middleLineAnimator.setRepeatMode(ValueAnimator.REVERSE);
        //бесконечно повторять, изменяя от 255 (непрозрачна) до 0 (прозрачна) и обратно
        middleLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
        //время одного прохода анимации
        middleLineAnimator.setDuration(middleLineAnimationDuration);
        middleLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Paints are changed under SYNC_OBJECT so onDraw never reads a paint mid-change.
                synchronized (SYNC_OBJECT)
                {
                    middleLinePaint.setAlpha((Integer) animation.getAnimatedValue());
                }
            }
        });
        //анимация в ровном темпе
        middleLineAnimator.setInterpolator(new LinearInterpolator());
        //если анимация будет остановлена - восстановить видимость (ALPHA = 255)
        middleLineAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                synchronized (SYNC_OBJECT)
                {
                    // A cancelled fade leaves the line fully opaque instead of stuck at a partial
                    // alpha.
                    middleLinePaint.setAlpha(255);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });


        //запускаем аниматор средней полосы?
        if (middleLineAnimated)
        {
            middleLineAnimator.start();
        }
    }

    /**
     * Starts the redraw timer, and again the fade that a detach stopped
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        //каждые DRAW_PERIOD миллисекунд view перерисовывается
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                postInvalidate();
            }
        }, 0, DRAW_PERIOD);
        if (middleLineAnimator != null && middleLineAnimated && drawMiddleLine && !middleLineAnimator.isStarted())
        {
            middleLineAnimator.start();
        }
    }

    /**
     * Stops the redraw timer and the endless fade: both hold the view and its context
     */
    @Override
    protected void onDetachedFromWindow()
    {
        timer.cancel();
        if (middleLineAnimator != null)
        {
            middleLineAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Рисует рамку, среднюю полоску и точки
     * @param canvas canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawing holds the lock so addPoint cannot change pointList while drawPoints iterates and
        // removes from it.
        synchronized (SYNC_OBJECT)
        {
            drawMainPart(canvas);

            if (drawMiddleLine)
            {
                drawMiddleLine(canvas);
            }

            drawPoints(canvas);
        }
    }

    /**
     * Рисует собственно рамку: фон вокруг рамки и уголки рамки
     * @param canvas - канва для рисования
     */
    private void drawMainPart(Canvas canvas)
    {
        //закрашиваем фон вокруг рамки
        canvas.drawRect(0F, borderRect.top, borderRect.left, borderRect.bottom, backPaint);
        // Four rectangles cover everything outside borderRect: the strip left of the frame, the
        // full-width band above, the strip to its right, and the full-width band below.
        canvas.drawRect(0, 0, canvas.getWidth(), borderRect.top, backPaint);
        canvas.drawRect(borderRect.right, borderRect.top, canvas.getWidth(), borderRect.bottom, backPaint);
        canvas.drawRect(0, borderRect.bottom, canvas.getWidth(), canvas.getHeight(), backPaint);

        //рисуем углы
        //Левый верхний
        canvas.drawRect(
                (float) borderRect.left - cornerWidth,
                (float) borderRect.top - cornerWidth,
                (float) borderRect.left - cornerWidth + cornerLength,
                (float) borderRect.top,
                cornerPaint);
        canvas.drawRect(
                (float) borderRect.left - cornerWidth,
                (float) borderRect.top - cornerWidth,
                (float) borderRect.left,
                (float) borderRect.top - cornerWidth + cornerLength,
                cornerPaint);

        //правый верхний
        canvas.drawRect(
                (float) borderRect.right + cornerWidth - cornerLength,
                (float) borderRect.top - cornerWidth,
                (float) borderRect.right + cornerWidth,
                (float) borderRect.top,
                cornerPaint);
        canvas.drawRect(
                (float) borderRect.right,
                (float) borderRect.top - cornerWidth,
                (float) borderRect.right + cornerWidth,
                (float) borderRect.top - cornerWidth + cornerLength,
                cornerPaint);

        //правый нижний
        canvas.drawRect(
                (float) borderRect.right + cornerWidth - cornerLength,
                (float) borderRect.bottom,
                (float) borderRect.right + cornerWidth,
                (float) borderRect.bottom + cornerWidth,
                cornerPaint);
        canvas.drawRect(
                (float) borderRect.right,
                (float) borderRect.bottom + cornerWidth - cornerLength,
                (float) borderRect.right + cornerWidth,
                (float) borderRect.bottom + cornerWidth,
                cornerPaint);

        //левый нижний
        canvas.drawRect(
                (float) borderRect.left - cornerWidth,
                (float) borderRect.bottom,
                (float) borderRect.left - cornerWidth + cornerLength,
                (float) borderRect.bottom + cornerWidth,
                cornerPaint);
        canvas.drawRect(
                (float) borderRect.left - cornerWidth,
                (float) borderRect.bottom + cornerWidth - cornerLength,
                (float) borderRect.left,
                (float) borderRect.bottom + cornerWidth,
                cornerPaint);
    }

    private void drawMiddleLine(Canvas canvas)
    {
        //средняя полоска со своим цветом и настройками
        int halfHeight = (int) ((float) middleLineHeight / 2);
        canvas.drawRect(
                borderRect.left - middleLineOut,
                centerY - halfHeight,
                borderRect.right + middleLineOut,
                centerY + halfHeight,
                middleLinePaint);
    }

    /**
     * Рисует точки
     */
    private void drawPoints(Canvas canvas)
    {
        //точка растет от нуля до pointRadius за POINT_LIFETIME миллисекунд,
        // после этого она рисуется последний раз и удаляется из списка
        Iterator<PointToDraw> iterator = pointList.iterator();
        while (iterator.hasNext())
        {
            PointToDraw point = iterator.next();

            // A point's radius grows linearly with age: with radius 8 and a 400 ms lifetime, a 200
            // ms old point is drawn at radius 4.
            long currentTime = System.currentTimeMillis();
            long timePointExists = currentTime - point.getTimePointCreated();
            boolean dead = false;
            // After 400 ms the point is drawn once at full radius and then removed.
            if (timePointExists > POINT_LIFETIME)
            {
                dead = true;
            }

            //радиус точки в зависимости от времени ее существования
            int radiusToDraw = pointRadius;
            if (!dead)
            {
                double radiusCoef = (double) timePointExists / POINT_LIFETIME;
                radiusToDraw = (int) (radiusToDraw * radiusCoef);
            }

            canvas.drawCircle(point.x, point.y, radiusToDraw, circlePaint);

            if (dead)
            {
                iterator.remove();
            }
        }
    }

    /**
     * Устанавливает, будет ли отображаться средняя полоска
     * @param value будет ли отображаться средняя полоска
     */
    public void setDrawMiddleLine(boolean value)
    {
        this.drawMiddleLine = value;

        // Disabling the line cancels the fade, which resets alpha to 255 through the cancel
        // listener.
        if (!value)
        {
            // middleLineAnimator is created in onFinishInflate, so these setters must not be
            // called earlier.
            middleLineAnimator.cancel();
        }
        else if (middleLineAnimated)
        {
            middleLineAnimator.start();
        }
    }

    /**
     * Установить, будет ли анимироваться прозрачность средней полоски
     * @param value анимировать среднюю полоску
     */
    public void setMiddleLineAnimated(boolean value)
    {
        this.middleLineAnimated = value;

        if (!value)
        {
            middleLineAnimator.cancel();
        }
        else if (drawMiddleLine)
        {
            middleLineAnimator.start();
        }
    }

    /**
     * Добавляет новую точку распознавания и отображает ее на экране.
     * The position is put only if it does not already exist, and if it is
     * inside the limits defined by the border display.
     * @param parElem координаты точки
     */
    public void addPoint(Point parElem)
    {
        synchronized (SYNC_OBJECT)
        {
            //Add point if it is not already present in the list
            if (pointInsideRectangle(parElem, borderRect) && !pointAlreadyExists(parElem))
            {
                pointList.add(new PointToDraw(parElem, System.currentTimeMillis()));

                //Keep the number of points to be displayed not greater than MAX_RESULT_POINTS
                int size = pointList.size();
                // On exceeding 10 points the list is trimmed to its 5 newest: at size 11, indexes
                // 0..5 are cleared.
                if (size > MAX_RESULT_POINTS)
                {
                    //keep only the 5 newest points
                    pointList.subList(0, size - (MAX_RESULT_POINTS / 2)).clear();
                }
            }
        }
    }

    /**
     * Проверка, находится ли точка внутри прямоугольника.
     * @param parElem - координаты точки
     * @param parRect - прямоугольник
     * @return является ли <b>parElem</b> внутри прямоугольника <b>parRect</b>?
     */
    private boolean pointInsideRectangle(Point parElem, Rect parRect)
    {
        // Edges count as inside, since all bounds are inclusive.
        if (parRect.left <= parElem.x && parElem.x <= parRect.right
                && parRect.top <= parElem.y && parElem.y <= parRect.bottom)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Проверка, есть ли уже в списке точка рядом с <b>parElem</b>.
     * @param parElem - координаты новой потенциальной точки
     * @return <b>pointList</b> already contains a point near <b>parElem</b>
     */
    private boolean pointAlreadyExists(Point parElem)
    {
        boolean isInside = false;
        if (pointList.size() != 0)
        {
            //Try to find a corresponding point in pointList
            //Define analysis rectangle:
            //corresponds to a square with center in parElem,
            //and side twice pointRadius
            Rect analysisRect = new Rect(parElem.x - pointRadius,
                    parElem.y - pointRadius,
                    parElem.x + pointRadius,
                    parElem.y + pointRadius);

            Iterator<PointToDraw> iterator = pointList.iterator();
            while (iterator.hasNext())
            {
                Point currentPossible = iterator.next();

                //If current point inside analysis rectangle,
                //then parElem corresponds to a point in list
                if (pointInsideRectangle(currentPossible, analysisRect))
                {
                    isInside = true;
                    break;
                }
            }
        }

        return isInside;
    }

    /**
     * Sets new background paint's color
     * @param newBackColor new background color for the drawer
     */
    @Override
    public void setBackgroundColor(int newBackColor)
    {
        // Only the paint outside the frame changes; the View's own background is not set, and the
        // new color shows on the next timer redraw.
        backPaint.setColor(newBackColor);
    }

    /**
     * Returns the recognition border rectangle
     * @return drawer's border value
     */
    public Rect getBorderRect()
    {
        // The live Rect is returned, so changes by the caller move the frame and the bounds used
        // for point filtering.
        return borderRect;
    }
}
