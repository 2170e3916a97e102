package jaldeLia.tasks.iec104;

/*
 Тип кадров МЭК-104
 для действий при работе
*/
public class FrameType104 {
    public static final short ft104TestFrActivation=0x43;    // тестовая посылка ( активация )
    public static final short ft104TestFrConfirm=0x83;       // тестовая посылка ( подтверждение )
    public static final short ft104StartDtActivation=0x07;   // старт маршрута данных ( активация )
    public static final short ft104StartDtConfirm=0x0B;      // старт маршрута данных ( подтверждение )
    public static final short ft104Confirm=0x01;             // подтверждение I-кадра
    /**
     * Held as short so 0xFF stays 255; as a byte it would read -1.
     */
    public static final short ft104ASDU=0xFF;
}
