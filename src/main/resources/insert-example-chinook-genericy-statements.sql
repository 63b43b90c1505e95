-- Example statements on the Chinook target database, released for every visitor
INSERT INTO GENERICY_STATEMENT (id, revision, name, sql_statement, access_control_method, openapi_tag, released)
    VALUES ('00000000-0000-4000-8000-000000000001', 1, 'albums', 'SELECT AlbumId, Title, ArtistId FROM Album WHERE ArtistId = :ArtistId__I', NULL, 'Albums', 1);
INSERT INTO GENERICY_STATEMENT (id, revision, name, sql_statement, access_control_method, openapi_tag, released)
    VALUES ('00000000-0000-4000-8000-000000000002', 1, 'artists', 'SELECT ArtistId, Name FROM Artist ORDER BY ArtistId', NULL, 'Artists', 1);
INSERT INTO GENERICY_STATEMENT (id, revision, name, sql_statement, access_control_method, openapi_tag, released)
    VALUES ('00000000-0000-4000-8000-000000000003', 1, 'artists', 'INSERT INTO Artist (ArtistId, Name) VALUES (:ArtistId__I, :Name__S)', NULL, 'Artists', 1);
INSERT INTO GENERICY_STATEMENT (id, revision, name, sql_statement, access_control_method, openapi_tag, released)
    VALUES ('00000000-0000-4000-8000-000000000004', 1, 'artists', 'UPDATE Artist SET Name = :Name__S WHERE ArtistId = :ArtistId__I', NULL, 'Artists', 1);
INSERT INTO GENERICY_STATEMENT (id, revision, name, sql_statement, access_control_method, openapi_tag, released)
    VALUES ('00000000-0000-4000-8000-000000000005', 1, 'artists', 'DELETE FROM Artist WHERE ArtistId = :ArtistId__I', NULL, 'Artists', 1);
INSERT INTO GENERICY_STATEMENT (id, revision, name, sql_statement, access_control_method, openapi_tag, released)
    VALUES ('00000000-0000-4000-8000-000000000006', 1, 'tracks', 'SELECT TrackId, Name, Composer, Milliseconds, UnitPrice FROM Track WHERE AlbumId = :AlbumId__I', NULL, 'Tracks', 1);
INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement) VALUES ('00000000-0000-4000-8000-000000000001', 1, '{"id": "00000000-0000-4000-8000-000000000001", "name": "albums", "sql": "SELECT AlbumId, Title, ArtistId FROM Album WHERE ArtistId = :ArtistId__I", "access_control_method": null, "openapi_tag": "Albums", "released": 1}');
INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement) VALUES ('00000000-0000-4000-8000-000000000002', 1, '{"id": "00000000-0000-4000-8000-000000000002", "name": "artists", "sql": "SELECT ArtistId, Name FROM Artist ORDER BY ArtistId", "access_control_method": null, "openapi_tag": "Artists", "released": 1}');
INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement) VALUES ('00000000-0000-4000-8000-000000000003', 1, '{"id": "00000000-0000-4000-8000-000000000003", "name": "artists", "sql": "INSERT INTO Artist (ArtistId, Name) VALUES (:ArtistId__I, :Name__S)", "access_control_method": null, "openapi_tag": "Artists", "released": 1}');
INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement) VALUES ('00000000-0000-4000-8000-000000000004', 1, '{"id": "00000000-0000-4000-8000-000000000004", "name": "artists", "sql": "UPDATE Artist SET Name = :Name__S WHERE ArtistId = :ArtistId__I", "access_control_method": null, "openapi_tag": "Artists", "released": 1}');
INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement) VALUES ('00000000-0000-4000-8000-000000000005', 1, '{"id": "00000000-0000-4000-8000-000000000005", "name": "artists", "sql": "DELETE FROM Artist WHERE ArtistId = :ArtistId__I", "access_control_method": null, "openapi_tag": "Artists", "released": 1}');
INSERT INTO GENERICY_STATEMENT_REVISION (id, revision, statement) VALUES ('00000000-0000-4000-8000-000000000006', 1, '{"id": "00000000-0000-4000-8000-000000000006", "name": "tracks", "sql": "SELECT TrackId, Name, Composer, Milliseconds, UnitPrice FROM Track WHERE AlbumId = :AlbumId__I", "access_control_method": null, "openapi_tag": "Tracks", "released": 1}');
