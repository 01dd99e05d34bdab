-- Schema der Datenbank: die Tabellen und Spalten der Pojos (@Table, @DB, Primärschlüssel aus @PKey)
-- und der SQL-Anweisungen der Services. ServiceProvider führt die Datei aus, wenn die Tabellen fehlen;
-- die Anweisungen sind durch Semikolon getrennt.

create table mandanten (
	mandant varchar(4),
	bezeichnung varchar(255),
	appmode varchar(2),
	primary key (mandant)
);

create table benutzer (
	userid varchar(20),
	username varchar(255),
	primary key (userid)
);

create table konsolidierungsjahre (
	mandant varchar(4),
	konsolidierungsjahr varchar(4),
	abgeschlossen boolean,
	primary key (mandant, konsolidierungsjahr)
);

create table periodenstatus (
	mandant varchar(4),
	konsolidierungsjahr varchar(4),
	periode varchar(2),
	primary key (mandant, konsolidierungsjahr, periode)
);

create table betriebjahr (
	mandant varchar(4),
	betrieb varchar(5),
	konsolidierungsjahr varchar(4),
	brutto boolean,
	bezeichnung varchar(255),
	konsolidierungsart varchar(2),
	primary key (mandant, betrieb, konsolidierungsjahr)
);

create table betriebskonto (
	mandant varchar(4),
	betrieb varchar(5),
	konsolidierungsjahr varchar(4),
	kontenart varchar(7),
	lfdnr integer,
	ausweis varchar(20),
	summein varchar(20),
	konto varchar(20),
	operator varchar(20),
	poskonto varchar(10),
	kontenunterart varchar(7),
	kz varchar(10),
	bezeichnung varchar(255),
	primary key (mandant, betrieb, konsolidierungsjahr, kontenart, lfdnr)
);

create table belegarten (
	belegart varchar(10),
	bezeichnung varchar(255),
	primary key (belegart)
);

create table ableitung (
	mandant varchar(4),
	betrieb varchar(5),
	konsolidierungsjahr varchar(4),
	name varchar(20) not null,
	bezeichnung varchar(100),
	formel varchar(255),
	primary key (mandant, betrieb, konsolidierungsjahr, name)
);

create table betragstypen (
	mandant varchar(4),
	konsolidierungsjahr varchar(4),
	lfdnr integer,
	betragstyp varchar(10),
	bezeichnung varchar(255),
	bezeichnung2 varchar(255),
	primary key (mandant, konsolidierungsjahr, lfdnr)
);

create table beziehungsplanzeilen (
	mandant varchar(4),
	konsolidierungsjahr varchar(4),
	lfdnr integer,
	beznum varchar(10),
	bezeichnung varchar(255),
	betrieb varchar(5),
	gegenbetrieb varchar(5),
	primary key (mandant, konsolidierungsjahr, lfdnr)
);

create table leistungszahl (
	mandant varchar(4),
	betrieb varchar(5),
	konsolidierungsjahr varchar(4),
	lfdnr integer,
	thema varchar(5),
	ausweis varchar(20),
	bezeichnung varchar(255),
	datentyp varchar(10),
	format varchar(50),
	einheit varchar(20),
	primary key (mandant, betrieb, konsolidierungsjahr, lfdnr)
);

create table positionenplankonten (
	mandant varchar(4),
	lfdnr integer,
	poskonto varchar(10),
	kontenart varchar(10),
	bezeichnung varchar(255),
	primary key (mandant, lfdnr)
);

create table eigentumsanteil (
	mandant varchar(4),
	betrieb varchar(5),
	tranche integer,
	lfdnr bigint,
	eigentuemer varchar(5),
	anteilstammkapital decimal(14),
	anzahl decimal(14),
	primary key (mandant, betrieb, tranche, lfdnr)
);

create table numberkeyvalues (
	tabelle varchar(100),
	key1 varchar(50),
	key2 varchar(50),
	key3 varchar(50),
	key4 varchar(50),
	key5 varchar(50),
	numbervalue bigint,
	primary key (tabelle, key1, key2, key3, key4, key5)
);

create table gremium (
	mandant varchar(4),
	gremium varchar(50),
	bezeichnung varchar(255),
	reihenfolge integer,
	primary key (mandant, gremium)
);

create table gremienfunktion (
	mandant varchar(4),
	funktion varchar(50),
	bezeichnung varchar(255),
	reihenfolge integer,
	primary key (mandant, funktion)
);

create table personrecord (
	mandant varchar(4),
	personid bigint,
	lfdnr bigint,
	von date,
	bis date,
	name varchar(255),
	geschlecht varchar(1),
	beruf varchar(255),
	arbeitgeber varchar(255),
	sonstiges varchar(255),
	primary key (mandant, personid, lfdnr)
);

create table personenregistereintrag (
	mandant varchar(4),
	lfdnr bigint,
	betrieb varchar(5),
	gremium varchar(50),
	funktion varchar(50),
	personid bigint,
	von date,
	bis date,
	bezuege decimal,
	vertreterid bigint,
	bemerkung varchar,
	primary key (mandant, lfdnr)
);

create table meldeboegenc1 (
	mandant varchar(4),
	belegkey bigint,
	teilbeleg varchar(10),
	konsolidierungsjahr varchar(4),
	periode varchar(2),
	beznum varchar(10),
	gegenbetrieb varchar(5),
	betragstyp varchar(10),
	betrag decimal(14),
	buchungstext varchar(255),
	primary key (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)
);

create table meldeboegenk1kor (
	mandant varchar(4),
	belegkey bigint,
	teilbeleg varchar(10),
	konsolidierungsjahr varchar(4),
	periode varchar(2),
	lfdnr bigint,
	konto varchar(20),
	poskonto varchar(10),
	betrag decimal(14),
	sh varchar(1),
	primary key (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode, lfdnr)
);

create table meldeboegenk1pos1 (
	mandant varchar(4),
	belegkey bigint,
	teilbeleg varchar(10),
	konsolidierungsjahr varchar(4),
	periode varchar(2),
	konto varchar(20),
	kontensaldo decimal(14),
	sh varchar(1),
	primary key (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode, konto)
);

create table meldeboegenl1 (
	mandant varchar(4),
	belegkey bigint,
	teilbeleg varchar(10),
	konsolidierungsjahr varchar(4),
	periode varchar(2),
	ausweis varchar(20),
	schalterwert boolean,
	zahlwert decimal(14),
	datumwert date,
	textwert varchar(255),
	primary key (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)
);

-- Rechte eines Benutzers in einem Mandanten (BerechtigungsService): eine Zeile je gewährtes Recht
create table berechtigungen (
	mandant varchar(4),
	userid varchar(20),
	recht varchar(50),
	primary key (mandant, userid, recht)
);

-- Belegköpfe und Belegperioden, soweit BetriebService die fertigen Belege eines BetriebJahres zählt
create table singulaerebelege (
	mandant varchar(4),
	belegkey bigint,
	betrieb varchar(5),
	belegart varchar(10),
	primary key (mandant, belegkey)
);

create table sachverhaltbelege (
	mandant varchar(4),
	belegkey bigint,
	betrieb varchar(5),
	belegart varchar(10),
	primary key (mandant, belegkey)
);

create table konzerninterneverrechnungen (
	mandant varchar(4),
	belegkey bigint,
	betrieb varchar(5),
	belegart varchar(10),
	primary key (mandant, belegkey)
);

create table belegperioden (
	mandant varchar(4),
	belegkey bigint,
	konsolidierungsjahr varchar(4),
	periode varchar(2),
	status varchar(1),
	primary key (mandant, belegkey, konsolidierungsjahr, periode)
);

-- Transformationsregeln je Mandant und Plan (TransformationsRegelService) und ihre Zeilen
create table transformationsregel (
	mandant varchar(4),
	plan varchar(20),
	name varchar(100),
	primary key (mandant, plan, name)
);

create table transformationsregelzeile (
	mandant varchar(4),
	plan varchar(20),
	name varchar(100),
	lfdnr integer,
	zeile varchar(255),
	primary key (mandant, plan, name, lfdnr)
);
