/*
 * Holds a user's credit balance, its start and end dates, and the reservation and transaction
 * lists parsed from the server's credit response. downloadCredit fetches and parses it, and the
 * lookup methods then scan those lists by offer or transaction id. Redemptions recorded locally go
 * into a static list shared by every Credit instance, which getTransaction searches last.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;

public class Credit
{
	private static final String CREDIT_URL = "credit/get/available/";
	
	/**
	 * Static, so entries added through any instance stay visible to all other instances, including
	 * Credit objects downloaded later, for as long as the class is loaded.
	 */
	protected static ArrayList<Transaction> _redeemedReservations = new ArrayList<Transaction>();
	
	protected double _available;
	protected Calendar _startDate;
	protected Calendar _endDate;
	protected ArrayList<Transaction> _reservations;
	protected ArrayList<Transaction> _transactions;
	
	public static Credit parse(final JsonObject credit)
	{
		if (credit == null)
			return null;

		Credit result = new Credit();

		// Unlike the Advertiser and Location parsers, a failure here returns null without logging.
		try
		{
			result._available = credit.getDouble("Available");
			result._startDate = credit.getCalendar("Start");
			result._endDate = credit.getCalendar("End");
			result._reservations = Transaction.parse(credit.getJsonArray("Reservations"));
			result._transactions = Transaction.parse(credit.getJsonArray("Transactions"));
		}
		catch (Exception e)
		{
			return null;
		}

		return result;
	}	
	
	public static Credit downloadCredit(long userId)
	{
		Api api = new Api360(CREDIT_URL, true);
		api.addParam("user_id", Long.valueOf(userId));

		JsonObject json = api.downloadAsJsonObject();
		if (json == null)
			return null;

		Credit result = Credit.parse(json);
		if (result == null)
			return null;

		return result;
	}
	
	public double getAvailable()
	{
		return _available;
	}
	
	public String getAvailableFormatted()
	{
		// The sign is dropped before formatting, so balances of -12.5 and 12.5 produce the same
		// text.
		return Offer.format(Math.abs(_available));
	}
	
	public Calendar getStartDate()
	{
		// Returns a clone so callers can change the Calendar without altering this credit's stored
		// date.
		return (Calendar)_startDate.clone();
	}
	
	public Calendar getEndDate()
	{
		return (Calendar)_endDate.clone();
	}
	
	/**
	 * Only this instance's reservation list is checked; redemptions added through
	 * makeTransactionRedeemed are not consulted.
	 */
	public boolean isReserved(long offerId)
	{
		for (Transaction trans : _reservations)
		{
			// If this offer has been reserved, return true
			if (trans._offerId == offerId)
				return true;
		}
		
		// If we didn't find it in the reservations list, its not reserved
		return false;
	}
	
	/**
	 * The new REDEEMED transaction reuses the reservation's id and offer id, takes the given value
	 * and the current time as its completion date, and is added only to the shared static list,
	 * not to this instance's lists.
	 */
	public void makeTransactionRedeemed(double value, Transaction reserveTrans)
	{
		//Add redeemed trans
		Transaction newTrans = new Transaction();
		newTrans._id = reserveTrans._id;
		newTrans._offerId = reserveTrans._offerId;
		newTrans._value = value;
		newTrans._completedDate = Calendar.getInstance(); 
		newTrans._type = TransactionType.REDEEMED;
		
		//Add locally to the shared static list
		_redeemedReservations.add(newTrans);
	}
	
	public Transaction getReservation(long offerId)
	{
		for (Transaction trans : _reservations)
		{
			if (trans._offerId == offerId)
				return trans;
		}
		
		return null;
	}
	
	/**
	 * Builds a new list on each call, empty when nothing matches, from this instance's
	 * transactions only; the shared redeemed list is not included.
	 */
	public ArrayList<Transaction> getRedemptionHistory(long offerId)
	{
		ArrayList<Transaction> redemptions = new ArrayList<Transaction>();
		
		for (Transaction trans : _transactions)
		{
			if (trans._offerId == offerId)
			{
				redemptions.add(trans);
			}
		}
		
		return redemptions;
	}
	
	/**
	 * The first match wins, searching transactions, then reservations, then the shared redeemed
	 * list; returns null when no list holds the id.
	 */
	public Transaction getTransaction(long transactionId)
	{
		//Look in transactions
		for (Transaction trans : _transactions)
		{
			if (trans.getId() == transactionId)
				return trans;
		}
		
		//Look in reservations
		for (Transaction trans : _reservations)
		{
			if (trans.getId() == transactionId)
				return trans;
		}
		
		//Look in redeemedReservations
		for (Transaction trans : _redeemedReservations)
		{
			if (trans.getId() == transactionId)
				return trans;
		}
		
		return null;
	}
}
