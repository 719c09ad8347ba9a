-- Stand-in data for the geo API stand-in (stubs/geoapi): the SQL API's and the search's one table.
CREATE TABLE public.places (gid SERIAL PRIMARY KEY, name VARCHAR, kind VARCHAR, the_geom GEOMETRY(POINT, 4326));
INSERT INTO public.places (name, kind, the_geom) VALUES
    ('Harbour', 'cafe', ST_GeomFromText('POINT(2 3)', 4326)),
    ('Station', 'cafe', ST_GeomFromText('POINT(4 5)', 4326)),
    ('Museum', 'culture', ST_GeomFromText('POINT(3 4)', 4326)),
    ('Lighthouse', 'cafe', ST_GeomFromText('POINT(50 50)', 4326));
