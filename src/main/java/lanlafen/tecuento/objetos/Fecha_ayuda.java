/*
 * Formats and parses dates and times for display, mostly as Spanish-locale text. The String-taking
 * methods parse a "yyyy-MM-dd" date or a time or timestamp pattern and reformat it. They return
 * null when given the literal text "null" or text that fails to parse, printing the stack trace in
 * the second case. The Date-taking methods format directly and return "" or null for a null Date.
 * Apart from the df2 field, every method builds its own formatters on each call, so calls share no
 * state. A two-day age check and a first-letter capitalizer sit alongside.
 */
package lanlafen.tecuento.objetos;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Fecha_ayuda {

	/**
	 * Day, date and 24-hour time with Spanish abbreviated names, held per instance.
	 */
	SimpleDateFormat df2 = new SimpleDateFormat("EE, dd MMM yyyy HH:mm",
			new Locale("ES"));

	public Date Fecha_ahora() {
		Calendar cal = GregorianCalendar.getInstance();
		return cal.getTime();
	}
	
	/**
	 * Gives milliseconds since the epoch as decimal text, not a clock time.
	 */
	public String Hora_ahora() {
		Calendar cal = GregorianCalendar.getInstance();
		return String.valueOf(cal.getTimeInMillis());
	}

	public String Fecha_ahora_completa() {
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", new Locale(
				"ES"));
		Calendar cal = GregorianCalendar.getInstance();
		return formatter.format(cal.getTime());
	}

	/**
	 * The formatter uses the default locale; a null Date gives "".
	 */
	public String Devolver_hora_string(Date fecha) {
		DateFormat formatter = new SimpleDateFormat("HH:mm");
	
		if(fecha!=null){
			return formatter.format(fecha);
		}else{
			return "";
		}
	}

	/**
	 * Full Spanish weekday and month names; a null Date gives "".
	 */
	public String Devolver_fecha_string(Date fecha) {
		DateFormat formatter = new SimpleDateFormat("EEEE, dd MMMM yyyy",
				new Locale("ES"));
		if(fecha!=null){
			return formatter.format(fecha);
		}else{
			return "";
		}
	}
	/**
	 * Same as Devolver_fecha_string but with abbreviated Spanish names.
	 */
	public String Devolver_fecha_string2(Date fecha) {
		DateFormat formatter = new SimpleDateFormat("EE, dd MMM yyyy",
				new Locale("ES"));
		if(fecha!=null){
			return formatter.format(fecha);
		}else{
			return "";
		}
	}

	/**
	 * fecha must not be Java null, since contentEquals is called on it directly; the literal text
	 * "null" means no date and yields null.
	 */
	public String FechaDDMM(String fecha) {

		if (!fecha.contentEquals("null")) {

			// Without an explicit locale, MMM gives the month abbreviation of the device's default
			// locale.
			DateFormat formatter = new SimpleDateFormat("dd-MMM");

			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");

			try {

				// parse(String) stops once the pattern is matched, so trailing text such as a time
				// part is ignored rather than rejected.
				return formatter.format(parseador.parse(fecha));

			} catch (ParseException ex) {

				ex.printStackTrace();

			}
		}

		return null;
	}

	public String FechaActividad(String fecha) {

		if (!fecha.contentEquals("null")) {

			DateFormat formatter = new SimpleDateFormat(
					"EE, dd MMM yyyy HH:mm", new Locale("ES"));

			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");

			try {

				// Only the date is parsed, so the value carries midnight and the HH:mm part prints
				// 00:00.
				return formatter.format(parseador.parse(fecha));

			} catch (ParseException ex) {

				ex.printStackTrace();

			}
		}

		return null;
	}

	public String FechaCompleta(String fecha) {
		// The only String method here that also returns null for a Java null argument instead of
		// calling contentEquals on it.
		if (fecha != null) {
			if (!fecha.contentEquals("null")) {

				DateFormat formatter = new SimpleDateFormat(
						"EEEE, dd MMMM yyyy", new Locale("ES"));

				SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");

				try {

					return formatter.format(parseador.parse(fecha));

				} catch (ParseException ex) {

					ex.printStackTrace();

				}
			}
		}

		return null;
	}

	public String FechaActividad2(String fecha) {

		if (!fecha.contentEquals("null")) {

			DateFormat formatter = new SimpleDateFormat("EE, dd MMM yyyy",
					new Locale("ES"));

			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");

			try {

				return formatter.format(parseador.parse(fecha));

			} catch (ParseException ex) {

				ex.printStackTrace();

			}
		}

		return null;
	}

	public String FechaDDMMYYYY(String fecha) {

		if (!fecha.contentEquals("null")) {
			// SimpleDateFormat prints the full year for a three-letter year pattern, so the year
			// appears with four digits.
			DateFormat formatter = new SimpleDateFormat("dd-MM-yyy");
			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return formatter.format(parseador.parse(fecha));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String FechaDDMMYYYYbarra(String fecha) {

		if (!fecha.contentEquals("null")) {
			// Month abbreviation in the default locale, between slashes.
			DateFormat formatter = new SimpleDateFormat("dd/MMM/yyy");
			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return formatter.format(parseador.parse(fecha));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String FechaDDmmYYYYbarra(String fecha) {

		if (!fecha.contentEquals("null")) {
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyy");
			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return formatter.format(parseador.parse(fecha));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String FechaSEMANA(String fecha) {

		if (!fecha.contentEquals("null")) {
			// Full weekday name in the default locale, not fixed to Spanish.
			DateFormat formatter = new SimpleDateFormat("EEEE");
			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return formatter.format(parseador.parse(fecha));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String HoraHHMM(String hora) {

		if (!hora.contentEquals("null")) {
			DateFormat formatter = new SimpleDateFormat("HH:mm");
			// Drops the seconds, e.g. "14:05:30" becomes "14:05".
			SimpleDateFormat parseador = new SimpleDateFormat("HH:mm:ss");
			try {
				return formatter.format(parseador.parse(hora));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String HoraHHMM2(String hora) {

		if (!hora.contentEquals("null")) {
			DateFormat formatter = new SimpleDateFormat("HH:mm");
			// Takes a full timestamp and keeps only its time, e.g. a value ending "14:05:30" gives
			// "14:05".
			SimpleDateFormat parseador = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				return formatter.format(parseador.parse(hora));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String HoraHHMM3(String hora) {

		if (!hora.contentEquals("null")) {
			DateFormat formatter = new SimpleDateFormat("HH:mm");
			// Parsing and reformatting pads the hour, e.g. "9:05" becomes "09:05".
			SimpleDateFormat parseador = new SimpleDateFormat("HH:mm");
			try {
				return formatter.format(parseador.parse(hora));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}
	
	public String HoraHHMMampm(Date hora) {

		if (hora!= null) {
			// ENGLISH fixes the AM/PM marker, e.g. 14:05 becomes "2:05 PM"; a null Date gives
			// null.
			DateFormat formatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
			
			return formatter.format(hora);
		
		}

		return null;
	}

	public String HoraHHMMampmString(String hora) {

		if (!hora.contentEquals("null")) {
			DateFormat formatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
			// Converts 24-hour text to 12-hour text, e.g. "14:05" becomes "2:05 PM".
			SimpleDateFormat parseador = new SimpleDateFormat("HH:mm");
			try {
				return formatter.format(parseador.parse(hora));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public String PrimeraLetraMayuscula(String palabra) {
		if (palabra != null) {
			// An empty string is returned as is, while null becomes "".
			if (palabra.length() == 0) {
				return palabra;
			}
			// Uppercases only the first character with the default locale, e.g. "lunes" becomes
			// "Lunes".
			return palabra.substring(0, 1).toUpperCase()
					+ palabra.substring(1);
		}
		return "";

	}

	public String FechaListaTitulo(String fecha) {

		if (!fecha.contentEquals("null")) {

			// Short Spanish weekday, day and month, with no year.
			DateFormat formatter = new SimpleDateFormat("EEE dd MMM",
					new Locale("ES"));

			SimpleDateFormat parseador = new SimpleDateFormat("yyyy-MM-dd");

			try {

				return formatter.format(parseador.parse(fecha));

			} catch (ParseException ex) {

				ex.printStackTrace();

			}
		}

		return null;
	}

	public String FechaCompletaampm(String fecha) {

		if (!fecha.contentEquals("null")) {

			DateFormat formatter = new SimpleDateFormat(
					"EEEE, dd MMMM yyyy HH:mm", new Locale("ES"));

			// Parses a full timestamp, so unlike FechaActividad the hour and minute are kept.
			SimpleDateFormat parseador = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			try {

				return formatter.format(parseador.parse(fecha));

			} catch (ParseException ex) {

				ex.printStackTrace();

			}
		}

		return null;
	}
	
	public String FechaCompletaampmString(String fecha) {

		if (!fecha.contentEquals("null")) {

			// Keeps only the time, in 12-hour English form.
			DateFormat formatter = new SimpleDateFormat(
					"h:mm a", Locale.ENGLISH);

			SimpleDateFormat parseador = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			try {

				return formatter.format(parseador.parse(fecha));

			} catch (ParseException ex) {

				ex.printStackTrace();

			}
		}

		return null;
	}

	// true if more than two days have passed since the given date
	public Boolean comprobarFecha2Dias(Date fechaEndesa) {
		Date fechaActual = new Date();
		Calendar cal = Calendar.getInstance();

		if (fechaEndesa != null) {
			cal.setTime(fechaEndesa);

			// Adds two calendar days in the default time zone rather than a fixed count of
			// milliseconds.
			cal.add(Calendar.DAY_OF_MONTH, 2);

			// Strictly after, so a moment exactly two days later still gives false.
			if (fechaActual.after(new Date(cal.getTimeInMillis()))) {

				return true;

			} else {

				return false;

			}
		} else {
			// A null date counts as not expired.
			return false;
		}
	}

	/**
	 * Returns null when the text does not parse; trailing text after the date is ignored.
	 */
	public Date dameFechaDate(String fecha) {
		Date parsedDate = null;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		try {
			parsedDate = formatter.parse(fecha);

		} catch (ParseException e) {

			e.printStackTrace();
		}

		return parsedDate;
	}

}
