package fv01.vok;

// Обмен кадрами между потоком приема (Server) и потоком отрисовки
public interface drawInterface {

	// 0 - записать принятый кадр, 1 - прочитать последний кадр
	byte[] RWcanvas(int i, byte[] buf, int len, int cam);
}
