package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceManager {
	// Кэш для всех гафических данных
	private static IntMap images;

	// Кэш спрайтов
	private static IntMap sprites;

	// Кэш комнат
	private static IntMap rooms;

	// Кэш тайлов
	private static IntMap tiles;

	// Словарь
	private static String[] strings;

	public ResourceManager() {
		synchronized (ResourceManager.class) {
			images = new IntMap();
			sprites = new IntMap();
			rooms = new IntMap();
			tiles = new IntMap();
		}
		strings = new String[150];
		initStrings();
	}

	// The game thread and the network reader (actors built in Message.read) both fill these caches.
	public static synchronized void clearCaches() {

		images = new IntMap();
		sprites = new IntMap();
		rooms = new IntMap();
		tiles = new IntMap();
		System.gc();

	}

	/** Загрузка спрайта и изображения по id */
	private static synchronized boolean loadSprite(int id) {
		// Открываем файл
		InputStream in = openResource("i" + id);

		// Если поток пуст - возвращаем false
		if (in == null) {
			return false;
		}

		// Гмем из него считанный спрайт и его изображение
		DataInputStream dis;
		TileMap sr = TileMap.read(dis = new DataInputStream(in));
		Image img = TileMap.readImage(dis);
		try { dis.close(); } catch (IOException e) { }

		// Если вдруг не получили - возвращаем false, нам это не нужно
		if (img == null || sr == null) {
			return false;
		}

		// Теперь всё это сохраняем в разных кэшах по id качестве ключа

		images.put(id, img);
		sprites.put(id, sr);

		return true;
	}

	/**
	 * Загрузка комнаты
	 */
	public static synchronized boolean loadRoom(int id) {
		// Открываем файл
		InputStream in = openResource("m" + id);
		// Если поток пуст - возвращаем false
		if (in == null) {
			return false;
		}

		// Гмем из него считанную комнату
		DataInputStream dis;
		TileLayer rd = TileLayer.read(dis = new DataInputStream(in));
		try { dis.close(); } catch (IOException e) { }

		// Если вдруг не получили - возвращаем false - такого быть не должно
		if (rd == null) {
			return false;
		}

		// Получаем тайлы для комнаты
		LookupTable td1 = getTile(rd.originX);
		// Если не получилось возвращаем false
		if (td1 == null) {
			return false;
		}

		LookupTable td2 = getTile(rd.originY);
		// Если не получилось возвращаем false
		if (td2 == null) {
			return false;
		}

		// Устанавливаем таблицы тайлов для работы комнаты
		rd.setTables(td1, td2);

		// И кладём всё добро в кэш с id качестве ключа
		rooms.put(id, rd);

		return true;
	}

	private static synchronized boolean loadTile(int id) {
		// Открываем файл
		InputStream in = openResource("t" + id);

		// Если поток пуст - возвращаем false
		if (in == null) {
			return false;
		}

		// Гмем из него считанный тайл
		DataInputStream dis;
		LookupTable td = LookupTable.readFrom(dis = new DataInputStream(in));
		try { dis.close(); } catch (IOException e) { }

		// Если вдруг не получили - такого не должно быть
		if (td == null) {
			return false;
		}

		// Подгружаем спрайт тайла в кэш

		if (!ResourceManager.loadSprite(td.mapWidth)) {
			return false;
		}

		// И сохраняем в кэш

		tiles.put(id, td);

		return true;
	}

	// Зная id спрайта получить его
	public static synchronized TileMap getSprite(int id) {

		return (TileMap) sprites.get(id);
	}

	public static synchronized TileLayer getRoom(int id) {

		if (rooms.containsKey(id)) {
			return (TileLayer) rooms.get(id);
		} else {
			if (loadRoom(id)) {
				return (TileLayer) rooms.get(id);
			} else {
				return null;
			}
		}
	}

	private static synchronized LookupTable getTile(int id) {

		if (tiles.containsKey(id)) {
			return (LookupTable) tiles.get(id);
		} else {
			if (ResourceManager.loadTile(id)) {
				return (LookupTable) tiles.get(id);
			} else {
				return null;
			}
		}
	}

	// Зная id изображения получить само изображение
	public static synchronized Image getImage(int id) {

		if (images.containsKey(id)) {
			return (Image) images.get(id);
		} else {
			if (loadSprite(id)) {
				return (Image) images.get(id);
			} else {
				return null;
			}
		}
	}

	public static String getString(int id) {
		if (id >= 0 && id <= strings.length - 1)
			return strings[id];
		else
			return null;
	}

	// Функция открывает ресурс из JAR-архива
	public static InputStream openResource(String fileName) {
		return "".getClass()
				.getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
	}

	private static void initStrings() {
		int index = 0;
		strings[index++] = " 0";
		strings[index++] = ":.,?!'\u0001-()~/_:";
		strings[index++] = "AaBbCc2АаБбВвГгA";
		strings[index++] = "DdEeFf3ДдЕеЖжЗзD";
		strings[index++] = "GgHhIi4ИиКкЛлG";
		strings[index++] = "JjKkLlМm5МмНнОоПпJ";
		strings[index++] = "MmNnOoРp6РрСсТтУуM";
		strings[index++] = "PpQqRrSs7ФфХхЦцЧч7P";
		strings[index++] = "TtUuVv8ШшЩщЪъЫыT";
		strings[index++] = "WwXxYyZz9ЬьЭэЮюЯя";
		strings[index++] = "Ок";
		strings[index++] = "Назад";
		strings[index++] = "Отмена";
		strings[index++] = "<C";
		strings[index++] = "Выбрать";
		strings[index++] = "Меню";
		strings[index++] = "Закрыть";
		strings[index++] = "Действия";
		strings[index++] = "На борт";
		strings[index++] = "На сушу";
		strings[index++] = "Абордаж";
		strings[index++] = "Инфо";
		strings[index++] = "Пожалуйста, подождите...";
		strings[index++] = "Ошибка авторизации. Истекло время ожидания.";
		strings[index++] = "Ошибка регистрации. Истекло время ожидания.";
		strings[index++] = "Пользователь с таким именем уже зарегистрирован.";
		strings[index++] = "Ошибка регистрации.";
		strings[index++] = "Пользователь с таким именем уже авторизован.";
		strings[index++] = "Нет такого пользователя.";
		strings[index++] = "Ошибка авторизации.";
		strings[index++] = "Играть";
		strings[index++] = "Регистрироваться";
		strings[index++] = "Логин:";
		strings[index++] = "Пароль:";
		strings[index++] = "Выберите братство:";
		strings[index++] = "Англия";
		strings[index++] = "Голландия";
		strings[index++] = "Португалия";
		strings[index++] = "Франция";
		strings[index++] = "Герой";
		strings[index++] = "Отряд";
		strings[index++] = "C\u0443\u043c\u043a\u0430";
		strings[index++] = "Инвентарь";
		strings[index++] = "Имя: ";
		strings[index++] = "Уровень: ";
		strings[index++] = "Опыт: ";
		strings[index++] = "Атака: ";
		strings[index++] = "Защита: ";
		strings[index++] = "Навигация: ";
		strings[index++] = "Артиллерия: ";
		strings[index++] = "Деньги: ";
		strings[index++] = "шт. ";
		strings[index++] = "Урон: ";
		strings[index++] = "Жизнь: ";
		strings[index++] = "Голова:";
		strings[index++] = "Шея:";
		strings[index++] = "Левая рука:";
		strings[index++] = "Правая рука:";
		strings[index++] = "Тело:";
		strings[index++] = "Ноги:";
		strings[index++] = "Выберите";
		strings[index++] = "Нет подходящих вещей";
		strings[index++] = "У вас нет вещей";
		strings[index++] = "Не удалось одеть предмет";
		strings[index++] = "Предмет одет";
		strings[index++] = "Предмет снят";
		strings[index++] = "Не удалось снять предмет";
		strings[index++] = "<Снять>";
		strings[index++] = "<Нет предложений>";
		strings[index++] = "злт.";
		strings[index++] = "Не удалось купить предмет";
		strings[index++] = "Купить предмет";
		strings[index++] = "Продать предмет";
		strings[index++] = "Предмет куплен";
		strings[index++] = "Предмет продан";
		strings[index++] = "Не удалось продать предмет";
		strings[index++] = "Нанять";
		strings[index++] = "Воин нанят";
		strings[index++] = "Не удалось нанять воина";
		strings[index++] = "Уволить";
		strings[index++] = "Количество";
		strings[index++] = "Воин уволен";
		strings[index++] = "Не удалось уволить";
		strings[index++] = "Сбежать";
		strings[index++] = "Атаковать выбранного";
		strings[index++] = "Атаковать ближайшего";
		strings[index++] = "Всем атаковать выбранного";
		strings[index++] = "Всем атаковать ближайшего";
		strings[index++] = "PvP";
		strings[index++] = "Игроки:";
		strings[index++] = "Атака";
		strings[index++] = "Бой невозможен";
		strings[index++] = "Братство";
		strings[index++] = "Далее";
		strings[index++] = "Авторы";
		strings[index++] = "Разработка и";
		strings[index++] = "поддержка";
		strings[index++] = "Издание";
		strings[index++] = "ООО \"Студия Пример\" http://studio.example";
		strings[index++] = "ООО \"Издатель Пример\" http://publisher.example";
		strings[index++] = "Выход";
		strings[index++] = "Вы действительно хотите выйти?";
		strings[index++] = "Купить корабль";
		strings[index++] = "Продать корабль";
		strings[index++] = "Не удалось купить корабль";
		strings[index++] = "Корабль куплен";
		strings[index++] = "Корабль продан";
		strings[index++] = "Не удалось продать корабль";
		strings[index++] = "Где я?";
		strings[index++] = "Координты:";
		strings[index++] = "о";
		strings[index++] = "'";
		strings[index++] = " северной широты";
		strings[index++] = " западной долготы";
		strings[index++] = "Характеристики";
		strings[index++] = "У вас есть ";
		strings[index++] = " нераспределенных единиц";
		strings[index++] = "Увеличить";
		strings[index++] = "Не удалось увеличить характеристику";
		strings[index++] = "Характеристика увеличена";
		strings[index++] = "В скобках указан бонус от одетых вещей";
		strings[index++] = "Слухи";
		strings[index++] = "У меня нет для тебя новостей";
		strings[index++] = "Подумав, вы решили не обращать внимание на слух, возможно, вы его уже слышали";
		strings[index++] = "Вы запомнили слух";
		strings[index++] = "Запомнить";
		strings[index++] = "У вас нет запомненных слухов";
		strings[index++] = "Последние слухи";
		strings[index++] = "Вы получили опыта: ";
		strings[index++] = "Вы получили денег: ";
		strings[index++] = "Вы получили вещи: ";
		strings[index++] = "На вас напали, приготовьтесь к сражению! ";
		strings[index++] = "Чат";
		strings[index++] = "Послать";
	}
}
